/*
 * Wraps a Sesame shortcut as a launcher list item. Construction picks the owner package, falling
 * back to a fixed package when the shortcut has none, and binds the tile to the shortcut's plain
 * label. loadIcon returns unframed icons for suggestions and stored icons for quick searches. All
 * other types are resolved through IconResolver and adapted by iconFrame for the owner's user.
 * Tapping passes the shortcut to the screen's shortcutManager.
 */
package dralalio.launcher.sesame

import android.content.ComponentName
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.icon.IconManager
import dralalio.launcher.scrollbar.NavItem
import dralalio.launcher.util.AppLauncher
import weather.DotIconDrawable
import weather.ItemOperation
import weather.ItemInfo
import weather.ListItemBase
import weather.PackageUser
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

class SesameShortcutItem(app: AppComponent,
                         val shortcut: SesameShortcut,
                         id: Int,
                         private val iconFrame: IconLoader)
  : ItemInfo(app,
                 PackageUser(shortcut.packageName ?: "ninja.sesame.app.edge", app.userProfiles.userHandle),
                 ItemOperation(id, 3)) {

  /**
   * Stays null for "suggestion" and "appComponent" types. For other types it takes the label of
   * the first stored app matching the package and the current user's serial, or null if there is
   * none.
   */
  val appLabel = when (shortcut.type != "suggestion"
                       && shortcut.type != "appComponent") {
    true -> app.database.appDao
      .getByPackage(shortcut.packageName, app.userProfiles.serialOf(app.userProfiles.userHandle))
      .firstOrNull()
      ?.label()
    false -> null
  }

  init {
    initTile(id)
  }

  fun initTile(id: Int) {
    bind(id, shortcut.plainLabel, "#", null, 0, NavItem.none, 0, 0)
  }

  override val isDraggable: Boolean get() = true

  // actions in the 'sms', 'email' and 'call' categories
  val otherActions: List<ShortcutAction> get() =
    shortcut.actions.filterTo(ArrayList()) { action ->
      action.category == "sms" || action.category == "email"
        || action.category == "call"
    }

  override fun loadIcon(): Drawable? {

    // icons that are returned without a frame
    when (shortcut.type) {
      "suggestion" -> return DotIconDrawable(context)
      "quickSearch" -> {
        val appPackage = shortcut.packageName
        if (appPackage != null) {
          val className = shortcut.componentName
            ?.let { ComponentName.unflattenFromString(it) }
            ?.className
          // Tries the exact activity class first, then the package entry with a null class. A
          // missing or unparsable componentName makes both lookups use null. If both miss, the
          // generic resolution below runs.
          val bytes = getLauncher().database.appDao.findIcon(appPackage, className, getLauncher().userProfiles.serialOf(getLauncher().userProfiles.userHandle))
            ?: getLauncher().database.appDao.findIcon(appPackage, null, getLauncher().userProfiles.serialOf(getLauncher().userProfiles.userHandle))
          if (bytes != null) {
            return IconManager.decodeBitmapIcon(bytes)
          }
        }
      }
    }

    // base icon
    val base = IconResolver.resolveShortcutIcon(getLauncher(), shortcut.iconUri, shortcut.plainLabel, shortcut.packageName)

    // the icon badged for the owner's profile
    return base?.let { iconFrame.adapt(it, getOwner().user) }
  }

  /**
   * The view, item and bundle are ignored.
   */
  override fun launch(screen: LauncherImpl, view: View?, item: ListItemBase?, bundle: Bundle?) {
    screen.shortcutManager.onShortcutTapped(shortcut)
  }

  companion object
}
