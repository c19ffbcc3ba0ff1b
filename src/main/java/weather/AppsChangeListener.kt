/*
 * Callback through which the launcher model reports added, changed and removed items.
 */
package weather

/**
 * Told when items of the launcher model were added, changed or removed.
 */
interface AppsChangeListener {
    fun onItemsChanged(added: List<ItemInfo>, modified: List<ItemInfo>, removed: List<ItemInfo>)
}
