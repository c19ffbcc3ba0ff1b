/*
 * Gathers items while their custom icons are saved, sorting each into a changed or a removed list.
 * When finish runs, both lists go to the launcher model in one onItemsChanged call.
 */
package weather

import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.shortcut.ShortcutInfoItem

/**
 * Collects the items whose custom icon was saved, then tells the item model about them in one
 * update so their views load the new icons.
 */
class SetCustomIconResult(private val launcher: LauncherImpl) {

    /** An item and the stored row that now holds its icon. */
    open class Item(val item: ItemInfo, val record: Any)

    class Shortcut(item: ShortcutInfoItem, record: Any) : Item(item, record)

    private val changedItems = ArrayList<ItemInfo>()
    private val removedItems = ArrayList<ItemInfo>()

    /** [removed] marks an item that no longer exists once its icon was saved. */
    fun add(change: Item, removed: Boolean) {
        /**
         * Duplicates are kept: the same item added twice appears twice in the list that is sent.
         */
        if (removed) removedItems.add(change.item) else changedItems.add(change.item)
    }

    /** Runs on the main thread once every icon is stored. */
    fun finish() {
        // The model is not called at all when nothing was added.
        if (changedItems.isEmpty() && removedItems.isEmpty()) return
        // Copies are sent, so adds after this call do not alter what the model received.
        launcher.launcherModel.onItemsChanged(emptyList(), changedItems.toList(), removedItems.toList())
    }
}
