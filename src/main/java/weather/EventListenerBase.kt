/*
 * Filters each change list by the item's model type and passes the three filtered lists on only
 * when at least one of them is non-empty; with no types given, every item passes.
 */
package weather

/**
 * Base of the parts that follow the item model's changes. [itemTypes] lists the item types (see
 * [ItemOperation.type]) whose changes reach [onListsUpdated]; an empty array takes every type.
 */
abstract class EventListenerBase(private val itemTypes: Array<Int> = emptyArray()) : AppsChangeListener {

    private fun accepts(item: ItemInfo): Boolean = itemTypes.isEmpty() || item.getModel().type in itemTypes

    override fun onItemsChanged(added: List<ItemInfo>, modified: List<ItemInfo>, removed: List<ItemInfo>) {
        val addedItems = added.filter(::accepts)
        val modifiedItems = modified.filter(::accepts)
        val removedItems = removed.filter(::accepts)
        // Changes that only touch other item types are not handed on.
        if (addedItems.isEmpty() && modifiedItems.isEmpty() && removedItems.isEmpty()) {
            return
        }
        // The modified list goes first, as appList, ahead of added and removed; onItemsChanged
        // receives them in a different order.
        onListsUpdated(modifiedItems, addedItems, removedItems)
    }

    /** [appList] holds the changed items that stayed, [addedItems] and [removedItems] the others. */
    abstract fun onListsUpdated(appList: List<ItemInfo>, addedItems: List<ItemInfo>, removedItems: List<ItemInfo>)
}
