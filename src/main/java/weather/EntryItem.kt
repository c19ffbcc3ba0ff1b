/*
 * Adapts an ItemInfo to a list row: item and isMovable pass through to the entry, and invalidate
 * clears its loaded flag.
 */
package weather

import dralalio.launcher.core.LauncherImpl

/**
 * A list row that shows one launcher entry (an app, a shortcut…).
 */
abstract class EntryItem(
    owner: LauncherImpl,
    position: Int,
    val entry: ItemInfo
) : ListItemBase(owner, position), ItemProvider {

    override val item: ItemInfo
        get() = entry

    fun isMovable(): Boolean = entry.isMovable()

    /**
     * Drops the entry's loaded state, so the next bind loads its icon and label again.
     */
    fun invalidate() {
        entry.setLoaded(false)
    }
}
