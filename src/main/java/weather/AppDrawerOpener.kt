/*
 * Opens the launcher's all-apps panel and returns whether the screen's transition to it succeeded.
 */
package weather

import dralalio.launcher.core.LauncherImpl

/**
 * Opens the app drawer, the panel with all apps.
 */
class AppDrawerOpener(private val owner: LauncherImpl) {
    fun open(): Boolean = owner.launcherScreen.transitionToPanel()
}
