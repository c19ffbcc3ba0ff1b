/*
 * Keeps one NotificationQueue per PackageUser. The queue is created with the user's first posted
 * item and stays in the map even after its items are removed. Posts and removals go through the
 * item's own user. Setting a listener flushes every queue's pending changes to it. refreshAll
 * clears each queue but keeps its key.
 */
package dralalio.launcher.notification

import weather.PackageUser

class NotificationGroupRegistry {

    private val groupsByUser: MutableMap<PackageUser, NotificationQueue> = HashMap()

    var listener: GroupListener? = null
        set(listener) {
            field = listener
            // Setting the listener to null stores it without flushing anything.
            if (listener != null) {
                val iterator = groupsByUser.values.iterator()
                while (iterator.hasNext()) {
                    iterator.next().flushPending(listener)
                }
            }
        }

    /**
     * This returns the map's live key view rather than a copy.
     */
    fun getKeys(): Set<PackageUser> = groupsByUser.keys

    fun refreshAll() {
        val keys = groupsByUser.keys.iterator()
        while (keys.hasNext()) {
            val next = keys.next()
            val group = groupsByUser[next]
            group?.clear()
        }
    }

    fun getGroup(user: PackageUser): NotificationQueue? {
        return groupsByUser[user]
    }

    /** The queue of [user], as the media tracker looks it up. */
    fun forUser(user: PackageUser): NotificationQueue? = getGroup(user)

    private fun addNotification(user: PackageUser, item: NotificationItem) {
        val group = groupsByUser[user]
        if (group != null) {
            group.add(item)
        } else {
            // A new queue starts with its first item and a reference back to this registry.
            groupsByUser[user] = NotificationQueue(item, user, this)
        }
    }

    private fun removeNotification(user: PackageUser, item: NotificationItem) {
        val group = groupsByUser[user]
        if (group != null) {
            if (group.remove(item)) {
                group.items.isEmpty()
            }
        }
    }

    fun onNotificationRemoved(item: NotificationItem) {
        removeNotification(item.user, item)
    }

    fun onNotificationPosted(item: NotificationItem) {
        addNotification(item.user, item)
    }

    /**
     * A live view that includes empty queues.
     */
    val groups: Collection<NotificationQueue>
        get() = groupsByUser.values

    interface GroupListener {
        fun onGroupChanged(user: PackageUser, topChanged: Boolean)
    }
}
