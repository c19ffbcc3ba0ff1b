/*
 * Starts HomeActivity under Robolectric with five sample apps and drives it as a user would,
 * through clicks, long presses, synthetic touch events and typed search text. The tests then check
 * the intents started, toasts, popup menus, list contents and scroll positions. startHome waits up
 * to ten seconds for all sample labels, and settle() sleeps and advances the main looper after
 * each step so background work and posted callbacks finish. The scrollbar tests read the
 * controller's private sections and trackRect by reflection to aim touches at letter slices.
 */
package dralalio.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.os.UserHandle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import weather.EntryItem
import weather.Screen
import java.time.Duration

/**
 * The home screen's jobs, driven through the started HomeActivity: launching an app from its row,
 * the search bar filtering the list and running secret commands, and opening the settings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeJobsTest {
    /**
     * Alphabetical labels, so sorted label lists compare against this list directly.
     */
    private val samples = listOf("Calendar", "Camera", "Mail", "Maps", "Music")

    private fun startHome(): HomeActivity {
        val context = RuntimeEnvironment.getApplication()
        // Apps are installed before the activity is built, so the first boot already lists all
        // five.
        samples.forEach { SampleApps.install(context, it) }
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The boot runs on background threads: a slow machine gets up to 10 s to list the apps.
        val deadline = System.currentTimeMillis() + 10_000
        // do-while runs settle at least once even when the labels already show; each call takes
        // about a second.
        do settle() while (shownLabels(activity).size < samples.size && System.currentTimeMillis() < deadline)
        return activity
    }

    /** Lets the boot's background work finish and the main looper run what it posted. */
    private fun settle() {
        repeat(20) {
            Thread.sleep(50)
            // idleFor also advances the main looper's clock by 50 ms, so posts delayed within that
            // window run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun list(activity: HomeActivity): RecyclerView = activity.findViewById(R.id.recycler_view)

    /** The labels of the rows the home list shows now. */
    private fun shownLabels(activity: HomeActivity): List<String> {
        val list = list(activity)
        // Forces a measure and layout at 1080x4000 px, so the RecyclerView attaches enough rows to
        // show every sample whatever layout the test host did.
        list.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        )
        list.layout(0, 0, 1080, 4000)
        // Each row's first child holds its label, and filtering to samples drops rows of other
        // kinds.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .mapNotNull { ((it as? ViewGroup)?.getChildAt(0) as? TextView)?.text?.toString() }
            .filter { it in samples }
    }

    private fun rowOf(activity: HomeActivity, label: String): View {
        // Called for its layout pass, so the rows are attached before they are searched.
        shownLabels(activity)
        val list = list(activity)
        // When no row has the label, this throws an AssertionError that lists the labels shown,
        // which tells a missing row from a misnamed one.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { ((it as? ViewGroup)?.getChildAt(0) as? TextView)?.text?.toString() == label }
            ?: throw AssertionError("no row $label in " + shownLabels(activity))
    }

    /** A fast swipe up over [view], as a finger makes it: down, eight moves 30 px apart, up. */
    private fun swipeUp(view: View) {
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, step: Int) {
            // Step n sits at y = 400 - 30n and time start + 10n ms, so the finger goes from 400 up
            // to 160 in 80 ms.
            val event = MotionEvent.obtain(start, start + step * 10L, action, 100f, 400f - step * 30f, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, 0)
        for (step in 1..8) send(MotionEvent.ACTION_MOVE, step)
        send(MotionEvent.ACTION_UP, 8)
    }

    /** Clicks the view showing [text] outside the home list (in a dialog), or its clickable parent. */
    private fun clickText(activity: HomeActivity, text: String) {
        fun find(view: View): View? {
            // The home list is skipped so that a row label with the same text is not matched
            // instead of the dialog's view; hidden views are skipped too.
            if (!view.isShown || view === list(activity)) return null
            if (view is TextView && view.text.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        var view: View? = find(activity.window.decorView) ?: throw AssertionError("no '$text' shown")
        // Climbs from the text to the nearest ancestor with a click listener, since the listener
        // may sit on a container. If no ancestor has one, the !! throws.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        settle()
    }

    private fun type(activity: HomeActivity, text: String) {
        // Setting the toolbar text fires its text watchers as typing would, and settle lets the
        // filter apply.
        activity.findViewById<EditText>(R.id.toolbar_text).setText(text)
        settle()
    }

    @Test
    fun tapOnAppRowStartsTheApp() {
        val activity = startHome()
        rowOf(activity, "Mail").performClick()
        settle()

        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertNotNull("no activity started", started)
        // The started intent must name the Mail component and carry ACTION_MAIN.
        assertEquals(SampleApps.componentOf("Mail"), started.component)
        assertEquals(Intent.ACTION_MAIN, started.action)
    }

    @Test
    fun tapOnRowOfAppThatCannotStartShowsError() {
        val activity = startHome()
        val application = RuntimeEnvironment.getApplication()
        // With checkActivities on, starting an activity the package manager no longer resolves
        // throws, and the launcher has to turn that into the error toast.
        shadowOf(application).checkActivities(true)
        shadowOf(application.packageManager).removeActivity(SampleApps.componentOf("Mail"))

        rowOf(activity, "Mail").performClick()
        settle()

        assertEquals(activity.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast())
        // Null confirms that no start was recorded after the failed attempt.
        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun swipeUpOnTheListOpensTheSearchBarWhichFiltersAndBackClosesIt() {
        val activity = startHome()
        // The search gesture is on (Sesame's integration turns it on too).
        activity.component.preferences.edit().putBoolean("dralalio.launcher.key.HOME_SEARCH", true).commit()
        swipeUp(list(activity))
        settle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.toolbar_box).visibility)

        type(activity, "ma")
        // Of the samples, only Mail and Maps contain "ma". Sorting removes the order the filter
        // shows them in.
        assertEquals(listOf("Mail", "Maps"), shownLabels(activity).sorted())

        // Back closes the search and the whole list shows again.
        activity.onBackPressed()
        settle()
        assertEquals(samples, shownLabels(activity).sorted())
    }

    @Test
    @Config(shadows = [DetailsRecordingLauncherApps::class])
    fun longPressOnAppRowOffersAppInfoAndUninstall() {
        // asked is static, so it is cleared first to drop calls left by earlier tests.
        DetailsRecordingLauncherApps.asked.clear()
        val activity = startHome()
        rowOf(activity, "Mail").performLongClick()
        settle()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val items = (0 until popup.menu.size()).map { popup.menu.getItem(it) }
        // Exactly these three titles in this order; the indices used below rely on it.
        assertEquals(listOf("App info", "Uninstall", "Edit icon"), items.map { it.title.toString() })
        val click = shadowOf(popup).onMenuItemClickListener

        // Menu clicks go straight to the listener. The first item asks LauncherApps for the
        // details page, which the shadow records.
        click.onMenuItemClick(items[0])
        assertEquals(listOf(SampleApps.componentOf("Mail")), DetailsRecordingLauncherApps.asked)

        click.onMenuItemClick(items[1])
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, started.action)
        // Uninstall starts ACTION_DELETE with a package URI whose scheme-specific part is the
        // package name.
        assertEquals("com.example.mail", started.data?.schemeSpecificPart)
    }

    @Test
    fun appHiddenFromTheOptimizeDialogLeavesTheList() {
        val activity = startHome()
        // What the "Optimize your app list" prompt's button calls.
        activity.component.launcherScreen.showHideApps()
        settle()
        // Picks Maps in the dialog, then presses the dialog's button found by its string.
        clickText(activity, "Maps")
        clickText(activity, activity.getString(R.string.app_options_blacklist_add))

        // samples - "Maps" removes one element, so the list must show exactly the other four.
        assertEquals(samples - "Maps", shownLabels(activity).sorted())
    }

    @Test
    fun scrollbarTouchOnMScrollsToTheFirstMApp() {
        // Enough apps after M that the list has to scroll to show M at its top.
        listOf("Notes", "Phone", "Photos", "Radio", "Settings", "Store", "Video", "Wallet", "Weather", "Zoom")
            .forEach { SampleApps.install(RuntimeEnvironment.getApplication(), it) }
        val activity = startHome()
        settle()
        // The row count is taken before the touch, to show later that the jump scrolled without
        // adding or dropping rows.
        val rows = activity.component.launcherScreen.adapter.itemCount
        // The letters share the scrollbar's track evenly; M is the second of C, M, N, P, ...
        val sections = ReflectionHelpers.getField<List<Any>>(activity.scrollController, "sections")
        val track = ReflectionHelpers.getField<RectF>(activity.scrollController, "trackRect")
        // Each slice is the track height over the section count, and 1.5 slices down is the middle
        // of the second letter. The nine letters here are C, M, N, P, R, S, V, W, Z, so a 900 px
        // track gives slices of 100 and y = top + 150.
        val y = track.top + track.height() / sections.size * 1.5f
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, track.centerX(), y, 0)
        activity.findViewById<View>(R.id.scroll_view).dispatchTouchEvent(event)
        // The same event is reused as an up at the same point, which makes a tap on the scrollbar.
        event.action = MotionEvent.ACTION_UP
        activity.findViewById<View>(R.id.scroll_view).dispatchTouchEvent(event)
        settle()

        val items = activity.component.launcherScreen.adapter.getItems()
        // The first fully visible row must be Mail, the first M app; the cast fails if that row is
        // not an app entry.
        val top = (list(activity).layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        assertEquals("Mail", (items[top] as EntryItem).entry.getLabel().toString())
        assertEquals(rows, items.size)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun scrollbarTouchOnTheLastLetterScrollsToTheEndOfTheList() {
        // Seventeen letters, A to Z, make a track whose foot nears the toolbar line.
        listOf("Alarm", "Books", "Drive", "Email", "Files", "Gallery", "Notes", "Phone", "Radio", "Settings", "Translate", "Weather", "Xray", "Yoga", "Zoom")
            .forEach { SampleApps.install(RuntimeEnvironment.getApplication(), it) }
        val activity = startHome()
        settle()
        // Z, the last letter, is pressed at the middle of its slice, at the track's foot.
        val sections = ReflectionHelpers.getField<List<Any>>(activity.scrollController, "sections")
        val track = ReflectionHelpers.getField<RectF>(activity.scrollController, "trackRect")
        // Middle of the last slice: the letters A to G plus M, N, P, R, S, T, W, X, Y, Z make 17
        // sections, so a 1700 px track puts the press 50 px above the bottom.
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, track.centerX(), track.bottom - track.height() / sections.size / 2, 0)
        activity.findViewById<View>(R.id.scroll_view).dispatchTouchEvent(event)
        event.action = MotionEvent.ACTION_UP
        activity.findViewById<View>(R.id.scroll_view).dispatchTouchEvent(event)
        settle()

        // The list scrolls to its end: its last row, Zoom, shows and its first has gone.
        val layoutManager = list(activity).layoutManager as LinearLayoutManager
        // The last completely visible position equals the last index, so the final row is fully on
        // screen.
        assertEquals(activity.component.launcherScreen.adapter.itemCount - 1, layoutManager.findLastCompletelyVisibleItemPosition())
        // findViewByPosition(0) is null once row 0 is detached, which proves the list really
        // scrolled.
        assertNull(layoutManager.findViewByPosition(0))
    }

    @Test
    fun scrollbarThumbFollowsAFingerDraggedBelowIt() {
        listOf("Notes", "Phone").forEach { SampleApps.install(RuntimeEnvironment.getApplication(), it) }
        val activity = startHome()
        settle()
        val track = ReflectionHelpers.getField<RectF>(activity.scrollController, "trackRect")
        // Pressed on the thumb and dragged 40 px below it, the thumb's end follows the finger.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to track.centerY(), MotionEvent.ACTION_MOVE to track.bottom + 40)) {
            val event = MotionEvent.obtain(0, 0, action, track.centerX(), y, 0)
            activity.findViewById<View>(R.id.scroll_view).dispatchTouchEvent(event)
        }
        settle()
        // trackRect is read again after the move, and its bottom must reach the finger within 1
        // px.
        assertEquals(track.bottom + 40, ReflectionHelpers.getField<RectF>(activity.scrollController, "trackRect").bottom, 1f)
    }

    @Test
    fun fabTapKeepsTheRowsAndASecondTapReturnsHome() {
        val activity = startHome()
        // A value left under the tap action's key changes nothing.
        activity.component.preferences.edit().putString("dralalio.launcher.key.FAB_TAP_ACTION", "search").commit()
        val fab = activity.findViewById<View>(R.id.large_fab)
        fab.performClick()
        settle()
        // One tap leaves the FAB screen with all five rows still shown; the second tap below must
        // return to HOME with the same rows.
        assertEquals(Screen.FAB, activity.component.launcherScreen.currentScreen)
        assertEquals(samples, shownLabels(activity).sorted())

        fab.performClick()
        settle()
        assertEquals(Screen.HOME, activity.component.launcherScreen.currentScreen)
        assertEquals(samples, shownLabels(activity).sorted())
    }

    @Test
    fun secretCommandRunsFromTheSearchBar() {
        val activity = startHome()
        activity.component.launcherScreen.openSearch(activity.getHomeController())
        settle()

        // An unknown command runs nothing and leaves the search open.
        type(activity, "/nosuchcommand")
        assertEquals(0, ShadowToast.shownToastCount())

        type(activity, "/demo")
        assertEquals("\uD83D\uDCA1", ShadowToast.getTextOfLatestToast())
        val flags = activity.window.decorView.systemUiVisibility
        // Demo mode is checked through the decor view's flags: the hide-navigation bit must be
        // set.
        assertTrue("demo mode hides the navigation bar", flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
    }

    @Test
    fun longPressOnFabOpensSettings() {
        val activity = startHome()
        activity.findViewById<View>(R.id.large_fab).performLongClick()
        settle()

        val started = shadowOf(activity).nextStartedActivity
        assertNotNull("settings not started", started)
        assertEquals(SettingsActivity::class.java.name, started.component?.className)
        // The flag saved on opening the settings is checked too, with false as the default if it
        // was never written.
        assertTrue(activity.component.preferences.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false))

        // SettingsActivity is built from the recorded intent, so it starts exactly as the launcher
        // asked.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started).setup().get()
        settle()
        val root = settings.findViewById<ViewGroup>(R.id.dialog_root_view)
        val texts = ArrayList<String>()
        collectTexts(root, texts)
        // The settings title must appear among all the texts under the dialog root.
        assertTrue(texts.toString(), settings.getString(R.string.settings_title) in texts)
    }

    @Test
    fun homeListAnimatorReportsTheEndOfARowsSlideInAndMove() {
        val activity = startHome()
        val animator = list(activity).itemAnimator as SimpleItemAnimator
        val holder = list(activity).getChildViewHolder(rowOf(activity, "Mail"))
        // The animator the home list was given tells its listeners when a slide-in, then a move, ends.
        var finished = 0
        // isRunning(listener) returns true only while animations run and then calls the listener
        // when they end. Asserting true first makes sure each count comes from an animation's end,
        // not from an immediate call.
        animator.animateAdd(holder)
        animator.runPendingAnimations()
        assertTrue(animator.isRunning { finished++ })
        settle()
        assertEquals(1, finished)
        // A move from y 0 to 50 on the same holder, whose end must add the second count.
        animator.animateMove(holder, 0, 0, 0, 50)
        animator.runPendingAnimations()
        assertTrue(animator.isRunning { finished++ })
        settle()
        assertEquals(2, finished)
    }

    @Test
    fun editSettingIntentWithASavedSettingOpensTheSettings() {
        // Opens the launcher with the edit-setting action plus bundle and blurb extras, which the
        // launcher must answer by starting SettingsActivity.
        val intent = Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
            .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", Bundle())
            .putExtra("com.twofortyfouram.locale.intent.extra.BLURB", "Home")
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        settle()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    private fun collectTexts(view: View, out: MutableList<String>) {
        // Collects every TextView's text depth first, blank ones included.
        if (view is TextView) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }
}

/** Robolectric's LauncherApps, which also notes the apps whose details page was asked for. */
@Implements(LauncherApps::class)
class DetailsRecordingLauncherApps : ShadowLauncherApps() {
    /**
     * Records the component instead of starting a details page, so nothing is launched.
     */
    @Implementation
    override fun startAppDetailsActivity(component: ComponentName, user: UserHandle, sourceBounds: Rect?, opts: Bundle?) {
        asked.add(component)
    }

    companion object {
        /**
         * Static, so the test can read what the shadow instance recorded. It outlives each test,
         * so tests clear it first.
         */
        val asked = ArrayList<ComponentName>()
    }
}
