/*
 * Writes the subclass's system UI flags to the window's decor view when the activity is created,
 * and again each time the window gets focus back. It also makes the container view that subclasses
 * supply serve as the base activity's root view.
 */
package dralalio.launcher.ui

import android.os.Bundle
import android.view.ViewGroup

/**
 * An activity drawn behind the system bars: [systemUiFlags] go to the window whenever it gets
 * focus, and dialogs add their views to [getContainerView].
 */
abstract class ImmersiveLauncherActivity : BaseActivity() {

    /** The flags for the decor view's system UI visibility. */
    abstract val systemUiFlags: Int

    /** Where dialogs add their views; a host that shows no dialogs never asks for it. */
    abstract fun getContainerView(): ViewGroup

    /**
     * Computed on each read rather than stored, so rootView always follows whatever
     * getContainerView returns at that moment.
     */
    override val rootView: ViewGroup get() = getContainerView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applySystemUiFlags()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The system clears the flags when, for example, a system dialog takes the focus.
        if (hasFocus) {
            applySystemUiFlags()
        }
    }

    @Suppress("DEPRECATION")
    private fun applySystemUiFlags() {
        // Sets the whole visibility value rather than adding bits, so any flag missing from
        // systemUiFlags ends up cleared.
        window.decorView.systemUiVisibility = systemUiFlags
    }
}
