package weather

import android.view.View
import android.widget.PopupMenu
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import shared.boundsOnScreen

/**
 * The popup of an app that cannot be started (it is suspended or disabled): it offers the app's
 * details and its removal instead.
 */
object ItemPopup {

    fun show(launcher: LauncherImpl, anchor: View, item: AppItem) {
        val popup = PopupMenu(anchor.context, anchor)
        popup.menu.add(0, R.string.item_popup_app_info, 0, R.string.item_popup_app_info)
        if (item.isRemovable) {
            popup.menu.add(0, R.string.item_popup_uninstall, 1, R.string.item_popup_uninstall)
        }
        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.string.item_popup_app_info -> item.onInflate(launcher, anchor.boundsOnScreen, null)
                R.string.item_popup_uninstall -> item.onActivate(launcher)
            }
            true
        }
        popup.show()
    }
}
