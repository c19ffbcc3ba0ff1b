/*
 * Keeps one package user's notifications in grouped order and tracks which one is shown as the top
 * of the stack. Every add, remove or clear that changes the list rebuilds the top through pickTop
 * and refreshTop. refreshTop notifies the registry's listener at once, or, when none is set,
 * records a pending change that flushPending delivers later. The topChanged flag stays set between
 * flushes, so a change is not lost when later refreshes see none.
 */
package dralalio.launcher.notification

import weather.PackageUser

class NotificationQueue(item: NotificationItem, private val user: PackageUser, private val registry: NotificationGroupRegistry) {
    private var top: NotificationItem? = null
    private var pendingUpdate = false
    private var topChanged = false
    /**
     * Kept in isGroupedBefore order, which add uses when inserting and pickTop relies on when
     * scanning groups.
     */
    @get:JvmName("itemList") val items = ArrayList<NotificationItem>(8)

    init {
        add(item)
    }

    private fun isHigherPriority(a: NotificationItem, b: NotificationItem): Boolean {
        return when {
            // A non-dismissed item always outranks a dismissed one; otherwise a group summary
            // outranks a member, and then isOrderedBefore decides.
            a.isDismissed() != b.isDismissed() -> b.isDismissed()
            a.isGroupSummary() != b.isGroupSummary() -> a.isGroupSummary()
            else -> a.isOrderedBefore(b)
        }
    }

    private fun pickTop(list: List<NotificationItem>): NotificationItem? {
        if (list.size < 2) {
            return if (list.isNotEmpty()) list[0] else null
        }

        // lastGroup is set only by accepted items, so a skipped summary does not hide its
        // children, and items with a null group are never skipped.
        var lastGroup: String? = null
        var top: NotificationItem? = null
        for (index in list.indices) {
            val item = list[index]
            val group = item.getGroup()

            // Have we already visited this group?
            if (lastGroup != null && lastGroup == group) continue

            // Is this notification a stack of its own?
            if (item.isGroupSummary()) {
                // Count the notifications of the same group that follow the summary.
                var groupCount = 0
                for (j in index + 1 until list.size) {
                    val next = list[j]
                    if (next.getGroup() == group) {
                        groupCount++
                    } else {
                        break
                    }
                }

                // Example: a summary followed by two items of its group gives groupCount 2, so the
                // summary competes and sets lastGroup, and both children are skipped.
                if (groupCount < 2) {
                    // With fewer than two children the summary is skipped and its children stand alone.
                    continue
                }
            }

            if (top == null || isHigherPriority(item, top)) {
                top = item
            }
            lastGroup = group
        }

        return top
    }

    private fun isSameItem(a: NotificationItem?, b: NotificationItem?): Boolean {
        return a === b || a != null && b != null && a isEquivalentTo b
    }

    private fun refreshTop() {
        val oldTop = top
        // An item that is not stacked is never kept as top, so top becomes null.
        top = pickTop(items)?.takeIf { top -> top.isStacked() }

        val topChanged = !isSameItem(top, oldTop)

        val listener = registry.listener
        if (listener != null) {
            listener.onGroupChanged(user, topChanged)
        } else {
            // Stays true until flushPending, so a changed top is still reported after a later
            // refresh that sees no change.
            if (!this.topChanged) {
                this.topChanged = topChanged
            }
            pendingUpdate = true
        }
    }

    fun currentTop(): NotificationItem? = top

    fun getItems(): List<NotificationItem> = items

    fun add(item: NotificationItem): Boolean {
        if (items.isEmpty()) {
            items.add(item)
            refreshTop()
            return true
        }

        // Removing an equal entry first makes re-adding act as an update; the result is true only
        // for a new item.
        val replaced = items.remove(item)

        var index = 0
        while (index < items.size) {
            if (item isGroupedBefore items[index]) {
                break
            } else {
                index += 1
            }
        }

        items.add(index, item)
        refreshTop()

        return !replaced
    }

    fun clear() {
        if (items.isEmpty()) {
            return
        }

        items.clear()
        refreshTop()
    }

    fun remove(item: NotificationItem): Boolean {
        val removed = items.remove(item)
        if (removed) {
            refreshTop()
        }
        return removed
    }

    fun flushPending(listener: NotificationGroupRegistry.GroupListener) {
        if (!pendingUpdate) {
            return
        }

        listener.onGroupChanged(user, topChanged)
        pendingUpdate = false
        topChanged = false
    }

    fun dismissAll() {
        val current = top
        // Nothing is dismissed when there is no top or the top is already dismissed.
        if (current != null && !current.isDismissed()) {
            for (item in items) {
                item.dismiss()
            }
        }
    }

    companion object
}
