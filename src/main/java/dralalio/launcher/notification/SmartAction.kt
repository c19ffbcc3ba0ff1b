/*
 * Collects, in item order, the non-null child groups that createChildGroup produces for each item.
 */
package dralalio.launcher.notification

internal fun toUpdate(items: ArrayList<NotificationItem>): Collection<NotificationItem> {
    val updated = ArrayList<NotificationItem>()

    items.forEach { item ->
        val update = item.createChildGroup()
        if (update != null) {
            updated.add(update)
        }
    }

    return updated
}
