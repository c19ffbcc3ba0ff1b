/*
 * Subclasses supply update for one package and change its rows through appDao, setFlag and delete.
 * Every row change is turned into a launcher item by onAdded or onChanged and recorded in one of
 * three lists. The lists are read only after the whole IO loop has finished, when the model's
 * listeners get them in a single call.
 */
package weather

import dralalio.launcher.core.CoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Brings the App rows and the launcher model of the packages in [keys] up to date. It starts when
 * constructed: the rows are changed on the IO dispatcher, one package at a time (a failing package
 * is logged and skipped), then the model's listeners hear what was added, changed and removed.
 */
abstract class AppUpdateTask(protected val core: CoreComponent, private val keys: List<ShortcutKey>) {
    /**
     * These three lists are filled on the IO dispatcher and read only after withContext returns,
     * so every write comes before the read.
     */
    private val added = ArrayList<ItemInfo>()
    private val modified = ArrayList<ItemInfo>()
    private val removed = ArrayList<ItemInfo>()

    protected val appDao: AppDao
        get() = core.database.appDao

    init {
        core.launch {
            withContext(Dispatchers.IO) {
                for (key in keys) {
                    try {
                        update(key)
                    } catch (e: Exception) {
                        e.logException()
                    }
                }
            }
            val model = core.launcherModel
            // Invalidated on every run, even when no list received anything.
            model.invalidateItemCache()
            // Listeners are told only when at least one of the three lists is non-empty.
            if (added.isNotEmpty() || modified.isNotEmpty() || removed.isNotEmpty()) {
                model.onItemsChanged(added, modified, removed)
            }
        }
    }

    /**
     * Changes the rows of one package; runs on the IO dispatcher.
     */
    protected abstract fun update(key: ShortcutKey)

    /**
     * Sets or clears [flag] on every row of the package.
     */
    protected fun setFlag(key: ShortcutKey, flag: Int, set: Boolean) {
        for (row in appDao.getByPackage(key.packageName, key.serial)) {
            // With flags 0x300 and flag 0x200, clearing gives 0x100. Setting gives 0x300 again,
            // which the next check then skips as unchanged.
            val flags = if (set) row.flags() or flag else row.flags() and flag.inv()
            // A row already in the wanted state is neither written nor reported.
            if (flags != row.flags()) {
                appDao.setFlags(row.id(), flags)
                onChanged(row.withFlags(flags))
            }
        }
    }

    /**
     * Deletes the app's row together with its feed places and custom icons.
     */
    protected fun delete(id: Int) {
        appDao.deleteById(id)
        // The feed place and the custom icons are deleted under the same id, so none of them
        // outlive the row.
        appDao.deleteFeedItem(id, 0)
        core.database.customIconDao.deleteIcons(id, 0)
        val model = core.launcherModel
        // The item is fetched before its slot is cleared, and it is reported as removed only if
        // the model held it.
        val item = model.getItemById(id, false)
        model.clearItemSlot(id)
        if (item != null) {
            removed.add(item)
        }
    }

    protected fun onAdded(entry: ShortcutEntry) {
        val item = AppItem(core, entry)
        core.launcherModel.addItem(item)
        added.add(item)
    }

    /**
     * A row the model does not hold yet is treated as added, so a changed row is never dropped.
     */
    protected fun onChanged(entry: ShortcutEntry) {
        val item = core.launcherModel.getItemById(entry.id(), false)
        if (item == null) {
            onAdded(entry)
        } else {
            item.bindInfo(entry)
            modified.add(item)
        }
    }

    /**
     * The two flags are separate bits, so setFlag can set or clear one without touching the other.
     */
    companion object {
        /** The package is gone; the row is kept so the app returns in place when reinstalled. */
        const val FLAG_REMOVED = 0x100

        /** The package is there but cannot be started (suspended or unavailable). */
        const val FLAG_DISABLED = 0x200
    }
}
