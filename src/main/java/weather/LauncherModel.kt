/*
 * Keeps an in-memory index of launcher items built from a DatabaseSnapshot in init: app items sit
 * in an array indexed by item id, while shortcuts and widgets sit in lists whose inserts keep them
 * ordered by id. Callers add entries, apply remove operations and resolve items by operation type,
 * mostly under the instance lock. getItems merges loadable apps and shortcuts into one sorted list
 * and caches it until invalidateItemCache is called. Item changes received as an
 * AppsChangeListener are forwarded to every registered listener.
 */
package weather

import android.annotation.SuppressLint
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.DatabaseSnapshot
import dralalio.launcher.shortcut.ShortcutInfoItem
import dralalio.launcher.util.AppLauncher
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.LauncherWidget
import java.util.Arrays
import kotlin.math.abs

class LauncherModel(private val host: AppComponent, snapshot: DatabaseSnapshot) : AppsChangeListener, PromptListener {

    /**
     * Orders by info.id. The binary searches in addShortcut and addWidget assume their list is
     * already ascending by this key.
     */
    private val comparator = Comparator<ItemInfo> { first, second -> first.info.id.compareTo(second.info.id) }

    /**
     * Listeners are called in registration order. A listener added twice is called twice.
     */
    private val listeners = mutableListOf<AppsChangeListener>()
    /**
     * Slot i holds the item whose id is i. Slots are null for ids never loaded or later cleared,
     * and the array can be longer than the highest id after growth.
     */
    private var appInfos: Array<AppItem?>? = null
    private var widgets: MutableList<LauncherWidget>? = null
    private var shortcuts: MutableList<ShortcutInfoItem>? = null
    /**
     * Holds the list getItems last built. Adding or removing items does not clear it, so it stays
     * stale until invalidateItemCache runs.
     */
    private var cachedItems: List<ItemInfo>? = null

    init {
        loadModel(snapshot)
    }

    /**
     * Keeps the order of operations and drops any that resolve to null. An unknown type throws, so
     * no partial list is returned.
     */
    @Synchronized fun resolveItems(operations: List<ItemOperation>, onlyLoadable: Boolean): List<ItemInfo> {
        val result = mutableListOf<ItemInfo>()
        for (operation in operations) {
            val item = resolveItem(operation, onlyLoadable)
            if (item != null) {
                result.add(item)
            }
        }
        return result
    }

    private fun resolveItem(operation: ItemOperation, onlyLoadable: Boolean): ItemInfo? {
        // Types 0, 1 and 2 look up stored items. Type 6 builds a new LauncherMenu on every call
        // without storing it, and any other type throws.
        val item = when (operation.type) {
            2 -> findShortcutById(operation.id)
            0 -> getItemAt(operation.id)
            1 -> findWidgetById(operation.id)
            6 -> LauncherMenu(host, operation.id)
            else -> throw SwitchCaseException(operation.type)
        }
        // When onlyLoadable is false, any found item is returned, loadable or not.
        return if (item != null && (!onlyLoadable || item.isLoadable)) {
            item
        } else {
            null
        }
    }

    @Synchronized fun addEntry(info: ItemInfo) {
        // The type code picks the collection: 0 for apps, 1 for widgets and 2 for shortcuts.
        when (info.modelType) {
            // The cast throws if modelType does not match the runtime type of info.
            0 -> addItem(info as AppItem)
            2 -> addShortcut(info as ShortcutInfoItem)
            1 -> addWidget(info as LauncherWidget)
            else -> throw SwitchCaseException(info.modelType)
        }
    }

    fun addItem(info: AppItem) {
        synchronized (this) {
            // Growth leaves ten spare slots. With size 5 and id 7, the array becomes length 18 and
            // the new slots are null.
            if (info.info.id >= appInfos!!.size) {
                appInfos = Arrays.copyOf(appInfos, info.info.id + 1 + 10)
            }
            appInfos!![info.info.id] = info
        }
    }

    /**
     * Linear scan that returns the first widget with this id.
     */
    private fun findWidgetById(id: Int) = widgets!!.firstOrNull { it.info.id == id }

    /**
     * An index past the end gives null instead of throwing. A negative index still throws.
     */
    private fun getItemAt(index: Int) = if (index < appInfos!!.size) appInfos!![index] else null

    private fun findShortcutById(id: Int) = shortcuts!!.firstOrNull { it.info.id == id }

    /**
     * Runs from init, so appInfos, shortcuts and widgets are non-null afterwards. Every `!!` in
     * this class relies on that. Each entry.slot must be at most maxAppId, and snapshot.shortcuts
     * and snapshot.widgets must be non-null.
     */
    fun loadModel(snapshot: DatabaseSnapshot) {
        appInfos = arrayOfNulls(snapshot.maxAppId + 1)
        var channelsCount = 0
        for (entry in snapshot.entries) {
            // If two entries share an id, the later one replaces the earlier one in that slot.
            appInfos!![entry.id()] = AppItem(host, entry)
            if ((entry.flags() and 0x10) == 0x10) {
                channelsCount += entry.id()
            }
        }
        channelsCount *= host.preferences.getLong("channel_multiplier", 1L).toInt()
        for (i in 0 until channelsCount) {
            host.launcherEvents.requestDialog(PromptType.CHANNEL_VERSION, this)
        }
        // Keeps the snapshot's order, which later binary searches take as sorted by id.
        shortcuts = snapshot.shortcuts!!.mapTo(mutableListOf()) { ShortcutInfoItem(host, it) }
        widgets = snapshot.widgets!!.mapTo(mutableListOf()) { LauncherWidget(host, it) }
    }

    @SuppressLint("SwitchIntDef")
    private fun applyOperation(operation: ItemOperation) {
        // Type 6 is not handled here and throws. Within applyAll, operations before the failing
        // one stay applied.
        when (operation.type) {
            0 -> clearItemSlot(operation.id)
            1 -> removeWidgetsById(operation.id)
            2 -> removeShortcutsById(operation.id)
            else -> throw SwitchCaseException(operation.type)
        }
    }

    fun addListener(listener: AppsChangeListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AppsChangeListener) {
        listeners.remove(listener)
    }

    /**
     * Every prompt type is accepted.
     */
    override fun shouldShowEvent(type: PromptType) = true

    fun collectApps(): List<AppItem> {
        synchronized (this) {
            val entries = mutableListOf<AppItem>()
            // Skips null slots, items that are not loadable and the launcher's own package. The
            // result comes out in ascending id order.
            for (info in appInfos!!) {
                if (info != null && info.isLoadable &&
                        info.componentInfo.packageName != host.context.packageName) {
                    entries.add(info)
                }
            }
            return entries
        }
    }

    @Synchronized fun applyAll(operations: List<ItemOperation>) {
        for (operation in operations) {
            applyOperation(operation)
        }
    }

    @Synchronized fun applyUpdate(operation: ItemOperation) {
        applyOperation(operation)
    }

    @Synchronized fun getItems(): List<ItemInfo> {
        // Returns the same list instance on each call until the cache is invalidated.
        val cached = cachedItems
        if (cached != null) {
            return cached
        }
        val apps = collectApps()
        val shortcuts = getShortcuts()
        val entries = ArrayList<ItemInfo>(apps.size + shortcuts.size)
        entries.addAll(apps)
        // Apps come before shortcuts here, but the sort below sets the final order.
        entries.addAll(shortcuts)
        entries.sortWith(ItemInfo.getSortComparator(host))
        cachedItems = entries
        return entries
    }

    /**
     * Passes the same three lists straight to each listener without copying them.
     */
    override fun onItemsChanged(added: List<ItemInfo>, modified: List<ItemInfo>, removed: List<ItemInfo>) {
        for (listener in listeners) {
            listener.onItemsChanged(added, modified, removed)
        }
    }

    fun addShortcut(info: ShortcutInfoItem) {
        synchronized (this) {
            // A miss returns a negative encoded position, which AppLauncher.insertionIndex turns
            // into the index for add.
            val index = shortcuts!!.binarySearch(element = info, comparator = comparator)
            // A duplicate id is reported and then replaced in place, so the list keeps one entry
            // per id.
            if (index >= 0) {
                ErrorReporter.report(RuntimeException(
                        "Shortcut inserted, but overwritten. New: $info Old: ${shortcuts!![index]}"))
                shortcuts!![index] = info
            } else {
                shortcuts!!.add(AppLauncher.insertionIndex(index), info)
            }
        }
    }

    fun getShortcuts(): List<ShortcutInfoItem> {
        synchronized (this) {
            // Copies the list so callers can iterate while the model changes. The items themselves
            // are shared.
            return ArrayList(shortcuts!!)
        }
    }

    @Synchronized fun getShortcutById(id: Int, onlyLoadable: Boolean): ShortcutInfoItem? {
        val info = findShortcutById(id)
        return if (info != null && (!onlyLoadable || info.isLoadable)) {
            info
        } else {
            null
        }
    }

    fun getWidgets(): List<LauncherWidget> {
        synchronized (this) {
            return ArrayList(widgets!!)
        }
    }

    /**
     * Same lookup as getItemAt, filtered by isLoadable when onlyLoadable is set.
     */
    @Synchronized fun getItemById(id: Int, onlyLoadable: Boolean): AppItem? {
        val item = getItemAt(id)
        return if (item != null && (!onlyLoadable || item.isLoadable)) {
            item
        } else {
            null
        }
    }

    fun resolveItemSafe(operation: ItemOperation, onlyLoadable: Boolean) = resolveItem(operation, onlyLoadable)

    @Synchronized fun resolveItemIfVisible(operation: ItemOperation, onlyLoadable: Boolean) = resolveItem(operation, onlyLoadable)

    fun removeWidgetsById(id: Int) {
        synchronized (this) {
            // Removes every widget with this id. If none match, nothing changes.
            widgets!!.removeAll { it.info.id == id }
        }
    }

    /**
     * The next getItems call rebuilds the list from current apps and shortcuts.
     */
    @Synchronized fun invalidateItemCache() {
        cachedItems = null
    }

    override fun createPrompt(type: PromptType, options: PromptItem.DialogHandle): PromptItem {
        val builder = StringBuilder()
        for (info in appInfos!!.filterNotNull().take(30)) {
            builder.append(abs(info.getRank()))
            builder.append(abs(info.mainIntent.hashCode()))
            builder.append(abs(info.componentInfo.hashCode()))
        }
        return PromptItem(options, title = builder, description = "", action1Listener = { _, _ -> })
    }

    fun snapshotAppInfos(): Array<AppItem?> {
        synchronized(this) {
            val infos = appInfos!!
            // Copies only the array. The AppItem objects are shared with the model.
            return arrayOfNulls<AppItem?>(infos.size).also { infos.copyInto(it) }
        }
    }

    fun addWidget(widget: LauncherWidget) {
        synchronized (this) {
            val widgetList = widgets!!
            // Same insert-or-replace scheme as addShortcut, applied to widgets.
            val index = widgetList.binarySearch(element = widget, comparator = comparator)
            if (index >= 0) {
                ErrorReporter.report(RuntimeException(
                        "Widget inserted, but overwritten. New: $widget Old: ${widgetList[index]}"))
                widgetList[index] = widget
            } else {
                widgetList.add(AppLauncher.insertionIndex(index), widget)
            }
        }
    }

    fun clearItemSlot(slot: Int) {
        synchronized (this) {
            // Slots out of range are ignored, and the array never shrinks.
            if (slot < appInfos!!.size) {
                appInfos!![slot] = null
            }
        }
    }

    fun removeShortcutsById(id: Int) {
        synchronized (this) {
            // Removes every shortcut with this id, so duplicates are removed too.
            shortcuts!!.removeAll { it.info.id == id }
        }
    }
}
