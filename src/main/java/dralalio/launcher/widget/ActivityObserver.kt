/*
 * Tracks the activity in front through weak references and passes activity events on to the
 * registered observers. onResume records that activity, and separately the home activity. It then
 * runs the blocks that withActivity queued while no activity was available, and finally ticks the
 * resume listeners. Pause, activity results and permission results go to the observers in
 * registration order; the result calls stop at the first observer that consumes them. Every loop
 * runs over a copy, so callbacks may register or remove listeners while it runs.
 */
package dralalio.launcher.widget

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import dralalio.launcher.ui.HomeActivity
import java.lang.ref.WeakReference
import weather.TickListener

/**
 * Hands the events of the launcher's activities (pause, activity results, permission results) to
 * the observers registered here, and keeps a weak reference to the activity in front for work that
 * needs one.
 */
class ActivityObserver {

    /**
     * Receives the events of the activity in front. The result callbacks return true when they
     * consumed the result; later observers then do not see it.
     */
    interface Observer {
        fun onPause()

        fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean

        fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    /**
     * Ticks once each time an activity comes to the front.
     */
    class ResumeTicks {
        private val listeners = ArrayList<TickListener>()

        fun observe(listener: TickListener) {
            listeners.add(listener)
        }

        fun remove(listener: TickListener) {
            listeners.remove(listener)
        }

        fun tick(time: Long) {
            // Runs over a copy, so a listener can remove itself from inside onTick.
            for (listener in ArrayList(listeners)) {
                listener.onTick(time)
            }
        }
    }

    private val observers = ArrayList<Observer>()
    private val waiting = ArrayList<(WeakReference<Activity>) -> Unit>()
    /**
     * Weak, so a destroyed activity can still be collected; a cleared reference counts as no
     * activity in withActivity.
     */
    private var current: WeakReference<Activity>? = null

    val resumeTicks = ResumeTicks()

    /** The home activity last seen in front, for the changes that re-create it. */
    var home: WeakReference<Activity>? = null
        private set

    fun observe(observer: Observer) {
        observers.add(observer)
    }

    /**
     * The activity came to the front: blocks waiting for one run now, then the resume tick goes
     * out.
     */
    fun onResume(activity: Activity) {
        val reference = WeakReference(activity)
        current = reference
        if (activity is HomeActivity) home = reference
        // Copied and cleared before running, so a block that calls withActivity again runs at once
        // with this activity instead of being queued and lost.
        val blocks = ArrayList(waiting)
        waiting.clear()
        for (block in blocks) {
            block(reference)
        }
        resumeTicks.tick(SystemClock.uptimeMillis())
    }

    fun onPause(activity: Activity) {
        for (observer in ArrayList(observers)) {
            observer.onPause()
        }
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // any stops at the first true. With observers A and B, if A consumes the result, B is
        // never called.
        return ArrayList(observers).any { it.onActivityResult(activity, requestCode, resultCode, data) }
    }

    fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        return ArrayList(observers).any { it.onRequestPermissionsResult(activity, requestCode, permission, granted) }
    }

    /**
     * Runs [block] with the activity in front, at once when there is one, else when the next one
     * resumes.
     */
    fun withActivity(block: (WeakReference<Activity>) -> Unit) {
        val reference = current
        // A reference whose activity has been collected counts as none, so the block waits for the
        // next resume.
        if (reference?.get() != null) {
            block(reference)
        } else {
            waiting.add(block)
        }
    }
}
