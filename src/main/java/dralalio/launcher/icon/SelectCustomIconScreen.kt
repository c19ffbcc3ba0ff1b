package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import android.util.LruCache
import android.view.View

import weather.IconResource
import weather.ItemInfo
import weather.ListScreen
import weather.ScreenHeader
import weather.ScreenType
import weather.StreamCollector
import dralalio.launcher.R
import dralalio.launcher.core.Launcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectCustomIconScreen(
    launcher: Launcher,
    val iconSource: IconPackData,
    private val itemInfo: ItemInfo,
) : ListScreen(launcher, ScreenType.CUSTOM_ICON), ShortcutsProvider {
    override val header: ScreenHeader = ScreenHeader(
        context
            .getString(
                R.string.concatenation_dot,
                context.getText(R.string.app_options_edit_icon),
                itemInfo.label(),
            )
    )
    private val repository = launcher.iconManager().drawableProcessor()

    private val iconPickerActive = launcher.uiState().iconPickerActive()

    /**
     * Holds at most 100 drawables keyed by icon index, and the least recently used are evicted
     * first.
     */
    private val drawableCache = LruCache<Int, Drawable>(100)

    override val isSearchEnabled: Boolean = false
    override val placeholder: IconResource
        get() = IconResource(
            context,
            R.drawable.ic_search_24dp
        )

    var categories: List<IconEntryList> = listOf()
        private set

    private fun showCategoryPicker() {
        // No picker is shown until categories exist, either from the cache or from a load.
        if (categories.isEmpty()) return
        val picker = IconCategoryPicker(launcher, this)
        launcher.dialogs().show(picker, false)
    }

    override fun getDrawable(index: Int): Drawable? {
        return drawableCache[index]
    }

    override suspend fun updateListAsync() {
        // The list loads once per screen; later calls keep the categories already set.
        if (categories.isNotEmpty()) return
        val cached = launcher.iconManager().cachedCategories(iconSource)
        if (cached != null) {
            categories = cached
            val icons = categories.firstOrNull()?.category
            updateList(
                icons?.map { CustomIconItem(launcher, this@SelectCustomIconScreen, it) } ?: ArrayList(0)
            )
            return
        }
        launcher.loadingIndicator().setLoading(true)
        // The list is cleared before streaming so that IconsLoaded events append to an empty list.
        updateList(ArrayList())
        val allIcons = ArrayList<IconItem>()
        iconSource.loadIcons().collect(object : StreamCollector<IconPackData.LoadEvent> {
            override suspend fun emit(value: IconPackData.LoadEvent) {
                when (value) {
                    is IconPackData.LoadEvent.IconsLoaded -> {
                        // allIcons also backs the "All" category, so icons from later events are
                        // added to the same list.
                        allIcons.addAll(value.icons())
                        itemsList.addAll(
                            value.icons()
                                .map { item -> CustomIconItem(launcher, this@SelectCustomIconScreen, item) }
                        )
                        notifyItemsChanged()
                    }
                    is IconPackData.LoadEvent.CategoriesLoaded -> {
                        val all = value.categories()
                        // The first category holds every icon loaded so far
                        all.add(0, IconEntryList("All", allIcons))
                        categories = all
                    }
                }
            }
        })
        // Categories are cached only if a CategoriesLoaded event arrived, so a stream without one
        // reloads on the next visit.
        if (categories.isNotEmpty()) {
            launcher.iconManager().cacheCategories(iconSource, categories)
        }
        launcher.loadingIndicator().setLoading(false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        showCategoryPicker()
    }

    override fun saveSelection(): Boolean {
        if (super.saveSelection()) {
            launcher.navigation().returnTo(itemInfo, selection.key())
            return true
        }
        return false
    }

    override fun onItemsChanged(
        added: List<ItemInfo>,
        removed: List<ItemInfo>,
        updated: List<ItemInfo>,
    ) {
    }

    override fun setCustomIcon(item: IconItem) {
        launcher.launch {
            val drawable = withContext(Dispatchers.iVfEohxLaSWXyFSG3sdrODbE0y1()) {
                iconSource.loadIconDrawable(item.index())
            } ?: return@launch
            launcher.customIcons().assign(itemInfo,
                CustomIcon(item, drawable))
        }
        // This runs without waiting for the coroutine above, so the selection is saved before the
        // custom icon is assigned.
        saveSelection()
    }

    override fun onResume() {
        super.onResume()
        iconPickerActive.setValue(true)
    }

    override fun onHide() {
        super.onHide()
        iconPickerActive.setValue(false)
    }

    override suspend fun loadDrawable(index: Int): Drawable? {
        val drawable = withContext(Dispatchers.iVfEohxLaSWXyFSG3sdrODbE0y1()) {
            repository.process(
                iconSource.loadIconDrawable(index),
                launcher.preferences().iconStyle(),
                false
            )
        } ?: return null
        // Only non-null processed drawables are cached, so getDrawable returns null until
        // loadDrawable succeeds or after eviction.
        drawableCache.put(index, drawable)
        return drawable
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectCustomIconScreen) return false
        if (!super.equals(other)) return false
        if (iconSource != other.iconSource) return false
        return itemInfo == other.itemInfo
    }

    override fun hashCode(): Int {
        // Uses the same fields as equals, so equal screens hash equally.
        return (super.hashCode() * 31 + iconSource.hashCode()) * 31 + itemInfo.hashCode()
    }
}
