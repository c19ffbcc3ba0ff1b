/*
 * Collects home-item changes from add, remove and update into three lists. Each method holds the
 * instance lock, so calls from several threads don't interleave. finish takes the same lock, hands
 * the removals and additions to the launcher model, sends one change notice and empties the lists,
 * so the sink can gather the next batch.
 */
package dralalio.launcher.shortcut

import dralalio.launcher.core.CoreComponent
import weather.ItemInfo
import weather.ItemOperation

/**
 * One batch of home-item changes. Items are gathered while the database work runs (usually on the
 * IO dispatcher); [finish], called on the main thread once that work is done, applies the whole
 * batch to the launcher model and tells its listeners once.
 */
class PinResultSink(private val core: CoreComponent) {
    private val added = ArrayList<ItemInfo>()
    private val modified = ArrayList<ItemInfo>()
    private val removed = ArrayList<ItemOperation>()

    /** A stored shortcut item together with the entity it is to be reloaded from. */
    class Pair(val item: ShortcutInfoItem, val entity: ShortcutEntity)

    @Synchronized
    fun add(item: ItemInfo) {
        added.add(item)
    }

    @Synchronized
    fun remove(operation: ItemOperation) {
        removed.add(operation)
    }

    /**
     * Reloads the item from its new entity; a changed icon marks the item unloaded so that its
     * icon is loaded again.
     */
    @Synchronized
    fun update(change: Pair, iconChanged: Boolean) {
        // loadFrom throws IllegalArgumentException when the entity carries another shortcut id;
        // that happens before the item joins modified, so a rejected change is left out of the
        // batch.
        change.item.loadFrom(change.entity)
        if (iconChanged) {
            change.item.setLoaded(false)
        }
        modified.add(change.item)
    }

    /**
     * Applies the batch: removals first, then additions. An empty batch changes nothing and
     * tells nobody.
     */
    @Synchronized
    fun finish() {
        if (added.isEmpty() && modified.isEmpty() && removed.isEmpty()) return

        val model = core.launcherModel
        // Resolved before applyAll runs, so it sees the model as it stood before the removals.
        val removedItems = model.resolveItems(removed, false)
        model.applyAll(removed)
        for (item in added) {
            model.addEntry(item)
        }
        model.invalidateItemCache()
        // Added and modified go out as copies, so the clear below does not empty the lists the
        // listeners received.
        model.onItemsChanged(ArrayList(added), ArrayList(modified), removedItems)

        added.clear()
        modified.clear()
        removed.clear()
    }
}
