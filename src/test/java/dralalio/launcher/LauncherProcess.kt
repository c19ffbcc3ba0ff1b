/*
 * Shared helpers for tests that run the launcher. start builds HomeActivity and returns its
 * controller with the launcher's component; openSettings reaches settings through the FAB's long
 * press; settle and idle let background work and the main looper catch up between steps. homeList
 * lays out the home list so its rows exist, and shownText and click find and press views by their
 * text, preferring what is drawn on top.
 */
package dralalio.launcher

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part for tests that start the launcher: [start] starts HomeActivity as the device
 * does and hands back the component the launcher built.
 */
object LauncherProcess {
    /**
     * setup takes the activity through create, start and resume and makes it visible; settle lets
     * the first load run before the component is returned.
     */
    fun start(): Pair<ActivityController<HomeActivity>, LauncherImpl> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        settle()
        return home to LauncherApplication.getOrCreateComponent(RuntimeEnvironment.getApplication())
    }

    /** Opens the settings as the user does, with a long press on the FAB; [home] stops behind them. */
    fun openSettings(home: ActivityController<HomeActivity>): ActivityController<SettingsActivity> {
        // The long press starts SettingsActivity through an intent the shadow records instead of
        // launching it; nextStartedActivity takes that intent off the queue.
        home.get().findViewById<View>(R.id.large_fab).performLongClick()
        settle()
        val intent = shadowOf(home.get()).nextStartedActivity
        // Home is paused and stopped before settings is built, as happens when another activity
        // covers it.
        home.pause().stop()
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().also { settle() }
    }

    /** Lets the background work and the main looper run. */
    fun settle() = repeat(20) {
        Thread.sleep(50)
        // idleMainLooper runs only what is already due and does not move the clock, so delayed
        // posts stay queued; idle moves it.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Lets the IO work and the main looper run, moving the clock on 100 ms a step: at least
     * [steps] steps of 50 ms, and on until [done] holds (15 s at most).
     */
    fun idle(steps: Int, done: () -> Boolean = { true }) {
        // Up to 300 rounds of 50 ms sleep, about 15 s; each runs due tasks, then moves the looper
        // clock 100 ms. done is first asked at round steps, so steps = 20 means at least 21
        // rounds.
        for (i in 0 until 300) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (i >= steps && done()) return
        }
    }

    /** The home list, laid out [height] pixels high on a phone's 1080 wide screen. */
    fun homeList(home: HomeActivity, height: Int = 4000): RecyclerView {
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        list.layout(0, 0, 1080, height)
        return list
    }

    /** The shown view under [root] whose text is [text], the one drawn on top (a dialog's) first. */
    fun shownText(root: View, text: String): View? {
        // isShown also covers hidden ancestors, so a hidden branch is skipped whole.
        if (!root.isShown) return null
        if (root is TextView && root.text.toString() == text) return root
        // Children are searched from last to first, so the view added last, drawn on top like a
        // dialog's, wins.
        if (root is ViewGroup) for (i in root.childCount - 1 downTo 0) shownText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Clicks the shown view whose text is [text], through its row or button, once it is there. */
    fun click(activity: Activity, text: String, steps: Int = 20) {
        idle(steps) { shownText(activity.window.decorView, text) != null }
        var view = shownText(activity.window.decorView, text) ?: throw AssertionError("no view '$text'")
        // Climbs to the first clickable ancestor; if there is none, the topmost View is clicked.
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
    }
}
