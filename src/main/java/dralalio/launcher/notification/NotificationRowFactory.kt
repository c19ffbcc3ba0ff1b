/*
 * Chooses between an app's plain home row and its notification row. Only app entries whose owner
 * has a notification group with a current top notification get the expandable row, which wraps the
 * plain row in an AppRow.
 */
package dralalio.launcher.notification

import dralalio.launcher.core.LauncherImpl
import weather.AppItem
import weather.EntryRowItem
import weather.ItemFactory
import weather.ItemInfo
import weather.ListItemBase
import weather.NotificationGroup

/**
 * Makes the home row of an entry: while its app has notifications, an
 * [ExpandableNotificationItem] that shows the app's top notification; otherwise the plain row.
 */
object NotificationRowFactory : ItemFactory {
    override fun createItem(screen: LauncherImpl, entry: ItemInfo): ListItemBase {
        val row = EntryRowItem(screen, entry)
        if (entry !is AppItem) {
            return row
        }
        // A null at any step gives the plain row: no listener connected, no group, or no top
        // notification.
        val top = screen.notificationManager.listener?.registry?.getGroup(entry.getOwner())?.currentTop()
            ?: return row
        return ExpandableNotificationItem(screen, AppRow(row), top)
    }
}

/**
 * An app's plain row as the group of its notification row, which takes the row's key, its
 * section and its place in the home list.
 */
class AppRow(val row: EntryRowItem) : NotificationGroup {
    /**
     * Starts as the row's position and changes only through setViewType.
     */
    private var viewType = row.position

    /** Where the row of this app stands in the home list now, or -1 while it is not shown. */
    override fun getAdapterPosition(): Int =
        row.owner.launcherScreen.adapter.getItems().indexOfFirst { it.itemKey == row.itemKey }

    override fun getItemKey(): Long = row.itemKey

    override fun getViewType(): Int = viewType

    override fun setViewType(viewType: Int) {
        this.viewType = viewType
    }
}
