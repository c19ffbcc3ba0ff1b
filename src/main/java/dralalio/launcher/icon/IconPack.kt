/*
 * Gives the drawable for a shortcut and for an app's activity; neither method may return null.
 */
package dralalio.launcher.icon

import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable
import dralalio.launcher.shortcut.ShortcutEntity
import weather.AppItem

/** An icon pack that draws every icon itself, such as [DotsIconPack]. */
interface IconPack {
    fun getShortcutIcon(shortcut: ShortcutEntity): Drawable

    fun getAppIcon(info: LauncherActivityInfo, appItem: AppItem): Drawable
}
