/*
 * Removals are buffered under a lock and drained as one batch.
 */
package weather

import dralalio.launcher.core.LauncherImpl

/**
 * Collects item removals (which may be noted on any thread) and applies them to the launcher
 * model together, then refreshes the home screen. Commit on the main thread.
 */
class ItemChangeBatch(private val core: LauncherImpl) {
    private val removed = ArrayList<ItemOperation>()

    fun remove(item: ItemOperation) {
        synchronized(removed) {
            removed.add(item)
        }
    }

    fun commit() {
        // Copies and clears the list under the lock, then works outside it, so a removal noted
        // during commit waits for the next batch.
        val operations = synchronized(removed) {
            val list = ArrayList(removed)
            removed.clear()
            list
        }
        // An empty batch touches neither the model nor the screen.
        if (operations.isEmpty()) {
            return
        }
        core.launcherModel.applyAll(operations)
        core.launcherModel.invalidateItemCache()
        core.launcherScreen.refresh()
    }
}
