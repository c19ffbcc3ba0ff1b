/*
 * Fixed popup entries use their string resource ids as item ids, so one id serves as both label
 * and click key. Shortcut entries sit in group 1 after them, and the click listener looks them up
 * in a map from menu item to shortcut.
 */
package weather

import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import shared.boundsOnScreen

/**
 * The popup of an app: its details, its removal and its icon, shown for an app that cannot be
 * started (it is suspended or disabled) and, with the app's shortcuts, on a long press of its row.
 */
object ItemPopup {

    /**
     * Shows the popup of [item] with the app's shortcuts, which are read from the database off the
     * main thread. A shortcut picked from it goes to the shortcut manager, which pins it.
     */
    fun showWithShortcuts(launcher: LauncherImpl, anchor: View, item: AppItem) {
        // Runs in the launcher's coroutine scope. Only the database read moves to the IO
        // dispatcher; the popup is shown once the coroutine resumes.
        launcher.launch {
            val shortcuts = withContext(Dispatchers.IO) { launcher.shortcutManager.getShortcutsFor(item) }
            show(launcher, anchor, item, shortcuts)
        }
    }

    fun show(launcher: LauncherImpl, anchor: View, item: AppItem, shortcuts: List<ItemInfo> = emptyList()) {
        val popup = PopupMenu(anchor.context, anchor)
        popup.menu.add(0, R.string.item_popup_app_info, 0, R.string.item_popup_app_info)
        if (item.isRemovable) {
            // Uninstall is offered only for removable apps, and it shares order 1 with edit icon.
            popup.menu.add(0, R.string.item_popup_uninstall, 1, R.string.item_popup_uninstall)
        }
        popup.menu.add(0, R.string.app_options_edit_icon, 1, R.string.app_options_edit_icon)
        val shortcutItems = HashMap<MenuItem, ItemInfo>()
        shortcuts.forEachIndexed { i, shortcut ->
            shortcutItems[popup.menu.add(1, Menu.NONE, 2 + i, shortcut.getLabel())] = shortcut
        }
        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.string.item_popup_app_info -> item.onInflate(launcher, anchor.boundsOnScreen, null)
                R.string.item_popup_uninstall -> item.onActivate(launcher)
                R.string.app_options_edit_icon -> launcher.iconPackManager.showIconPackPicker(item)
                else -> shortcutItems[menuItem]?.let { launcher.shortcutManager.onItemSelected(it) }
            }
            // Every click is reported as handled, even one that matches nothing.
            true
        }
        popup.show()
    }
}
