/*
 * Gives the settings parts of the launcher three services built on one ActivityObserver. They
 * register listeners for activity results, change status bar visibility on the home activity, and
 * restart either the home activity or the whole app. Every call reaches the activities through the
 * observer, so nothing happens when it holds no matching activity. The StatusBar and AppRestarter
 * instances are created once per store and handed out by its getters.
 */
package weather

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowInsets
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.widget.ActivityObserver

/**
 * The settings side of the launcher's activities: parts that start activities for a result (a
 * picker, the system settings) register an [ActivityListener] here, and changes that only apply
 * after a restart go through [getAppRestarter]; home-screen gestures reach the status bar through
 * [statusBar]. The activity events themselves come from
 * [observer], which the activities feed.
 */
class SettingsStore(private val context: Context, private val observer: ActivityObserver) {

    /**
     * Receives the results of the activities this part started. Pauses and permission results are
     * not its business, so they pass on unconsumed.
     */
    interface ActivityListener : ActivityObserver.Observer {
        /**
         * This default and the one below let a listener implement only onPickerAction.
         */
        override fun onPause() = Unit

        override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean = false

        /**
         * A picker returned [resultCode] for [requestCode]; [isClear] when the choice was removed.
         * Returns true when it consumed the action.
         */
        fun onPickerAction(activity: Activity, requestCode: Int, resultCode: String, isClear: Boolean): Boolean
    }

    private val appRestarter = AppRestarter()
    private val statusBar = StatusBar()

    fun addListener(listener: ActivityListener) {
        // Listeners go straight to the observer; the store keeps no list of its own.
        observer.observe(listener)
    }

    /**
     * The source of the activity in front, for parts that have to show something in it.
     */
    fun getActivitySource(): ActivityObserver = observer

    fun getAppRestarter(): AppRestarter = appRestarter

    fun statusBar(): StatusBar = statusBar

    /**
     * The status bar over the home screen: a peek shows it for the pull-down gesture, and hiding
     * ends the peek.
     */
    inner class StatusBar {
        fun dispatch(command: StatusBarCommand) {
            // Acts only when the activity the observer hands over is the home activity. Any other
            // activity, or a cleared reference, leaves the bars as they are.
            observer.withActivity { reference ->
                val window = (reference.get() as? HomeActivity)?.window ?: return@withActivity
                // Every command other than PEEK_STATUS_BAR hides the bar.
                val show = command == StatusBarCommand.PEEK_STATUS_BAR
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From Android 11 on, the insets controller shows or hides the status bars,
                    // and a null controller skips the change.
                    val controller = window.insetsController ?: return@withActivity
                    if (show) controller.show(WindowInsets.Type.statusBars())
                    else controller.hide(WindowInsets.Type.statusBars())
                } else {
                    val decorView = window.decorView
                    @Suppress("DEPRECATION")
                    decorView.systemUiVisibility = if (show) {
                        // Before Android 11 only the fullscreen flag is cleared or set, so the
                        // other visibility flags stay as they were.
                        decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
                    } else {
                        decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
                    }
                }
            }
        }
    }

    /**
     * Applies a change that needs the home screen or the whole app to start again.
     */
    inner class AppRestarter {
        fun restart(mode: RestartMode) {
            // RECREATE_HOME_ACTIVITY does nothing when the observer holds no live home activity.
            when (mode) {
                // The home activity is built again with the new setting, also while another
                // activity (the settings) is in front of it.
                RestartMode.RECREATE_HOME_ACTIVITY -> observer.home?.get()?.recreate()
                // The fully qualified name reaches the utility class, because the inner class of
                // the same name would shadow it here.
                RestartMode.RESTART_APP -> dralalio.launcher.util.AppRestarter.restart(context)
            }
        }
    }
}
