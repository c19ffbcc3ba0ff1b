package weather

import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl

/**
 * The root page of the settings screen; the pages below it are its [children].
 */
class ShortcutRepository(launcher: LauncherImpl) : SettingsItem(launcher, "settings") {

    override val title: String = context.getString(R.string.settings_title)

    override fun buildItem(holder: Backstack.Owner): Backstack = Backstack(holder, this)
}
