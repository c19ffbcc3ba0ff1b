/*
 * Runs one long scenario through the real home screen. It opens the favourites picker from its
 * tile, checks the empty-selection prompt both ways, picks two apps, drags one above the other,
 * then ends the process and starts again to see the order loaded back. Helpers read a row's label
 * from its first TextView child and keep only sample names. Every interaction is followed by
 * idling through LauncherProcess.
 */
package dralalio.launcher

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Favourites, driven through the started HomeActivity: picked through the tile on the home
 * screen, shown above the apps, reordered by dragging and kept across a new start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FavouritesJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Labels are alphabetical, so with no favourites the list starts Calendar, Camera, Mail, which
     * the first assertion relies on.
     */
    private val samples = listOf("Calendar", "Camera", "Mail", "Maps", "Music")

    @Test
    fun pickedFavouritesShowFirstMoveByDragAndStayAfterANewStart() {
        samples.forEach { SampleApps.install(context, it) }
        var home = startHome()

        // An empty selection asks first; "Not now" keeps it empty.
        click(home, context.getString(R.string.pref_select_favorites))
        // Tapping Maps twice selects it and then unselects it, leaving the selection empty before
        // Back.
        click(home, "Maps")
        click(home, "Maps")
        home.onBackPressed()
        idle()
        assertNotNull(LauncherProcess.shownText(home.window.decorView, context.getString(R.string.dialog_no_favorites_title)))
        click(home, context.getString(R.string.dialog_no_favorites_negative))
        assertEquals(listOf("Calendar", "Camera", "Mail"), labels(home).take(3))

        // Another empty pick: "Select apps" opens the selection again.
        click(home, context.getString(R.string.pref_select_favorites))
        click(home, "Maps")
        click(home, "Maps")
        home.onBackPressed()
        click(home, context.getString(R.string.dialog_no_favorites_positive))
        click(home, "Maps")
        click(home, "Mail")
        home.onBackPressed()
        // A favourite's label shows in its favourites row and again among the apps, so more labels
        // than samples means the favourites rows have arrived.
        idle { labels(home).size > samples.size }
        // Favourites keep pick order, Maps then Mail, ahead of the alphabetical apps, which start
        // at Calendar.
        assertEquals(listOf("Maps", "Mail", "Calendar"), labels(home).take(3))

        // Mail, dragged above Maps.
        drag(home, rowOf(home, "Mail"), -1.2f)
        assertEquals(listOf("Mail", "Maps", "Calendar"), labels(home).take(3))
        val dao = home.component.database.appDao
        // Waits until feed 0 holds two favourites and Mail leads, so the new order is saved before
        // the restart.
        idle { runBlocking(Dispatchers.IO) { dao.getFeed(0) }.size == 2 && labels(home)[0] == "Mail" }

        // The launcher's process ends and the launcher starts again over the same database.
        context.onTerminate()
        home = startHome()
        assertEquals(listOf("Mail", "Maps", "Calendar"), labels(home).take(3))
    }

    private fun startHome(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Waits until every sample label shows, so later reads of labels see the full list.
        idle { labels(home).size >= samples.size }
        return home
    }

    private fun idle(done: () -> Boolean = { true }) = LauncherProcess.idle(4, done)

    private fun list(home: HomeActivity): RecyclerView = LauncherProcess.homeList(home)

    /** The app labels of the home rows, top to bottom. */
    private fun labels(home: HomeActivity): List<String> = list(home).let { list ->
        (0 until list.childCount).mapNotNull { ((list.getChildAt(it) as? ViewGroup)?.getChildAt(0) as? TextView)?.text?.toString() }
            .filter { it in samples }
    }

    /**
     * first() takes the topmost row with the label, so for a favourite it returns the favourites
     * row, not the duplicate among the apps.
     */
    private fun rowOf(home: HomeActivity, label: String): View = list(home).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { ((it as? ViewGroup)?.getChildAt(0) as? TextView)?.text?.toString() == label }
    }

    /** Long-presses [row] and moves it by [rows] of its heights, then lets go. */
    private fun drag(home: HomeActivity, row: View, rows: Float) {
        val list = list(home)
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val time = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // Advancing the main looper past the long-press timeout lets the long press fire and start
        // the drag before any move arrives.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100L, TimeUnit.MILLISECONDS)
        // Target y: with a row height of 100 and rows = -1.2, the finger ends 120 px above the
        // row's centre.
        val moved = y + rows * row.height
        for (step in 1..4) {
            list(home)
            // Four moves at quarter steps, 30, 60, 90 and 120 px up in that example, all sharing
            // the down time, so the drag follows a path instead of one jump.
            list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (moved - y) * step / 4, 0))
        }
        // The up event at the target point ends the drag and drops the row there.
        list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, moved, 0))
        idle()
    }

    private fun click(activity: android.app.Activity, text: String) {
        // Every tap is followed by idling, so its effects have run before the next step looks for
        // text.
        LauncherProcess.click(activity, text, 4)
        idle()
    }
}
