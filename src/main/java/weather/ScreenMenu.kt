package weather

import android.content.Intent
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.settings.SettingsActivity

/**
 * The home screen's menu: the launcher settings.
 */
object ScreenMenu {
    fun show(app: LauncherImpl) {
        app.context.startActivity(
            Intent(app.context, SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
