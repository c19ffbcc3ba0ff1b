/*
 * Holds the favorites' keys in memory and resolves them to items on each read. setFavorites
 * updates memory at once and writes to the database later, on the IO dispatcher.
 */
package weather

import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The items the user picked as favorites, in their order: feed [FEED_ID] of the Feed table. The
 * start reads them with the database snapshot ([groups]); every change writes the feed anew, so
 * they survive a restart of the launcher.
 */
class FavoritesStore(private val component: CoreComponent, groups: List<ItemOperation>) {

    /** The favorites' model keys, in their order. */
    @Volatile
    private var operations: List<ItemOperation> = groups

    /** The title the favorites are shown under. */
    val label: CharSequence = component.context.getText(R.string.favorites_title)

    /** The favorites that the model can show now, in their order. */
    fun getFavorites(): List<ItemInfo> = component.launcherModel.resolveItems(operations, true)

    /** Replaces the favorites with [items], keeping their order; an empty list clears them. */
    fun setFavorites(items: List<ItemInfo>) {
        // The in-memory list changes before the write starts, so getFavorites sees the new order
        // at once, even if the write later fails.
        operations = items.map { it.info }
        component.launch(Dispatchers.IO) {
            // Each write stores the favorites as they are when it runs, so the last write holds
            // the last change.
            synchronized(this@FavoritesStore) {
                try {
                    component.database.appDao.setFeed(FEED_ID, operations)
                } catch (e: Exception) {
                    // A failed write is only logged; memory keeps the new favorites, so the
                    // database lags until the next successful write.
                    Logger.logException(e)
                }
            }
        }
    }

    companion object {
        /** The feed that holds the favorites. */
        const val FEED_ID = 0
    }
}
