/*
 * Calls the launcher screen's transitions. showPanel and showHome pass its Boolean result on
 * unchanged, and start discards it.
 */
package weather

import dralalio.launcher.core.LauncherImpl

/**
 * Moves the home list between its pages: the home page it starts on and the panel.
 */
class Pager(private val launcher: LauncherImpl) {

    /** Shows the home page; the screen controllers must be initialized. */
    fun start() {
        launcher.launcherScreen.transitionToHome()
    }

    fun showPanel(): Boolean = launcher.launcherScreen.transitionToPanel()

    fun showHome(): Boolean = launcher.launcherScreen.transitionToHome()
}
