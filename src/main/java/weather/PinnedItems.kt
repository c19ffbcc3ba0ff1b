/*
 * Stores pin state as string sets in shared preferences, one set per collection. It listens to the
 * launcher model, so items the model removes are unpinned from both collections. Each pin or unpin
 * that changes a set rewrites it and then notifies this class's listeners, through the core scope,
 * with that single item as modified. getHeader and getSection filter the model's shortcuts by pin
 * state on every call, and nothing is cached.
 */
package weather

import android.content.SharedPreferences
import dralalio.launcher.core.CoreComponent
import kotlinx.coroutines.launch

/**
 * The items the user pinned: apps (item type 0) and shortcuts (item type 2) kept at the top of
 * their lists. Pins are stored in the preferences; items that leave the launcher model lose their
 * pin. Listeners hear about every pin change as a modified item.
 */
class PinnedItems(
    private val core: CoreComponent,
    private val model: LauncherModel,
    private val preferences: SharedPreferences
) : AppsChangeListener {

    private val listeners = ArrayList<AppsChangeListener>()

    val appCollection = PinnedCollection("dralalio.launcher.key.PINNED_APPS")
    val shortcutCollection = PinnedCollection("dralalio.launcher.key.PINNED_SHORTCUTS")

    init {
        model.addListener(this)
    }

    fun addListener(listener: AppsChangeListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AppsChangeListener) {
        listeners.remove(listener)
    }

    /**
     * Added and modified items are ignored. unpin writes nothing for an item that is not in a set,
     * so unpinning from both collections costs one read where the item was never pinned.
     */
    override fun onItemsChanged(added: List<ItemInfo>, modified: List<ItemInfo>, removed: List<ItemInfo>) {
        for (item in removed) {
            appCollection.unpin(item)
            shortcutCollection.unpin(item)
        }
    }

    /**
     * The pinned shortcut whose item id is [id], which heads that item's shortcut list; with
     * [pinnedOnly] false an unpinned one counts too.
     */
    fun getHeader(id: String, pinnedOnly: Boolean): Header? =
        model.getShortcuts()
            .firstOrNull { it.getId() == id && (!pinnedOnly || shortcutCollection.isPinned(it)) }
            ?.let { Header(it) }

    /**
     * The pinned shortcuts of [item]'s app, listed after its header; with [pinnedOnly] false all
     * of the app's shortcuts.
     */
    fun getSection(item: ItemInfo, pinnedOnly: Boolean): Section? {
        // Children are the other shortcuts with the same owner, and the item itself is skipped by
        // id. When nothing matches, the result is null, not an empty section.
        val children = model.getShortcuts().filter {
            it.getOwner() == item.getOwner() && it.getId() != item.getId() &&
                (!pinnedOnly || shortcutCollection.isPinned(it))
        }
        return if (children.isEmpty()) null else Section(children)
    }

    class Header(val shortcut: ItemInfo)

    class Section(val children: List<ItemInfo>)

    private fun notifyChanged(item: ItemInfo) {
        /**
         * Listeners are called from a coroutine launched on core. The copy lets a listener remove
         * itself while it is being called.
         */
        core.launch {
            for (listener in ArrayList(listeners)) {
                listener.onItemsChanged(emptyList(), listOf(item), emptyList())
            }
        }
    }

    /**
     * One set of pinned items, stored under [key] as "type:id" entries.
     */
    inner class PinnedCollection(private val key: String) {

        /**
         * An item whose model has type 2 and id abc is stored as "2:abc".
         */
        private fun keyOf(item: ItemInfo): String = item.getModel().let { "${it.type}:${it.id}" }

        private fun load(): Set<String> = preferences.getStringSet(key, null) ?: emptySet()

        fun isPinned(item: ItemInfo): Boolean = keyOf(item) in load()

        fun pin(item: ItemInfo) = update(item, true)

        fun unpin(item: ItemInfo) = update(item, false)

        private fun update(item: ItemInfo, pinned: Boolean) {
            val current = load()
            val itemKey = keyOf(item)
            // Pinning a pinned item, or unpinning an unpinned one, writes nothing and notifies no
            // one.
            if ((itemKey in current) == pinned) return
            // The stored set must not be changed in place, so a new one is written.
            val next = if (pinned) current + itemKey else current - itemKey
            preferences.edit().putStringSet(key, next).apply()
            notifyChanged(item)
        }
    }
}
