package weather

import dralalio.launcher.core.LauncherImpl

/**
 * Moves the home list between its pages: the home page it starts on and the panel.
 */
class Pager(private val launcher: LauncherImpl) {

    /** Shows the home page; the screen controllers must be initialized. */
    fun start() {
        launcher.dialogs.transitionToHome()
    }

    fun showPanel(): Boolean = launcher.dialogs.transitionToPanel()

    fun showHome(): Boolean = launcher.dialogs.transitionToHome()
}
