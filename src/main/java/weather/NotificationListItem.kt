/*
 * The contract for a home list row that displays one notification, with its item, type and
 * position among notifications.
 */
package weather

import dralalio.launcher.notification.NotificationItem

/** A home list row that shows one notification. */
interface NotificationListItem {
    /** The notification the row shows. */
    val presenter: NotificationItem

    fun getItemType(): ItemType

    /** The row's place in the list of notifications. */
    fun getIndex(): Int
}
