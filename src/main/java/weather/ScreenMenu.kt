/*
 * Shows the menu by posting an event to the launcher screen; this object opens nothing itself.
 */
package weather

import dralalio.launcher.core.LauncherImpl

/**
 * The home screen's menu: the launcher settings, which the home activity opens.
 */
object ScreenMenu {
    fun show(app: LauncherImpl) {
        app.launcherScreen.post(SettingsEvent.FOUR)
    }
}
