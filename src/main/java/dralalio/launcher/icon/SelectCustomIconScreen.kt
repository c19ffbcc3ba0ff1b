/*
 * Shows a list screen where the user picks a replacement icon for one item from an icon pack. On
 * first load it uses the icon loader's cached categories if there are any. Otherwise it streams
 * the pack's icon list, adds each batch to the shown list, and builds the categories with a
 * leading "All" entry, which it then caches. Rendered drawables are kept in an LRU cache keyed by
 * icon index. Picking an icon loads its drawable off the main thread, applies it to the item, and
 * closes the screen.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import android.util.LruCache
import android.view.View

import weather.IconResource
import weather.ItemInfo
import weather.ListScreen
import weather.PathResolver
import weather.ScreenHeader
import weather.ScreenType
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectCustomIconScreen(
    launcher: LauncherImpl,
    val iconSource: IconPackData,
    private val itemInfo: ItemInfo,
) : ListScreen(launcher, ScreenType.CUSTOM_ICON), SearchListener {
    /**
     * The title joins the edit-icon text and the item's label through the concatenation_dot format
     * string.
     */
    override val header: ScreenHeader = ScreenHeader(
        context
            .getString(
                R.string.concatenation_dot,
                context.getText(R.string.app_options_edit_icon),
                itemInfo.getLabel(),
            )
    )
    private val shapeRenderer = launcher.iconLoader.createShapeRenderer()

    /**
     * Set to true in onResume and to false in onHide, so it tracks whether this picker is showing.
     */
    private val iconPickerActive = launcher.uiState().iconPickerActive()

    /**
     * Holds up to 100 rendered drawables keyed by icon index. getDrawable reads only this cache,
     * so it returns null for an index until loadDrawable has stored it.
     */
    private val drawableCache = LruCache<Int, Drawable>(100)

    override val isSearchEnabled: Boolean = false
    override val placeholder: IconResource
        get() = IconResource(
            context,
            R.drawable.ic_search_24dp
        )

    /**
     * Stays empty until updateListAsync fills it. While it is empty, showCategory and
     * showCategoryPicker do nothing.
     */
    var categories: List<IconEntryList> = listOf()
        private set

    private val pathResolver = PathResolver()

    /** The query of the last search result, or null before the first search. */
    private var lastQuery: String? = null

    /** The index of the category the list shows. */
    var selectedCategory = 0
        private set

    /** Shows the icons of the category at [index] of [categories]. */
    fun showCategory(index: Int) {
        // An out-of-range index is ignored and leaves selectedCategory and the list unchanged.
        val category = categories.getOrNull(index) ?: return
        selectedCategory = index
        updateList(category.entries.map { CustomIconItem(launcher, this, it) })
    }

    private fun showCategoryPicker() {
        // This runs from onViewCreated, so no picker opens if the categories have not loaded by
        // then.
        if (categories.isEmpty()) return
        val picker = IconCategoryPicker(launcher, this)
        launcher.dialogManager.showDialog(picker)
    }

    override fun getDrawable(index: Int): Drawable? {
        return drawableCache[index]
    }

    override suspend fun updateListAsync() {
        // Once categories are set, later calls return here, so the loaded list is neither reloaded
        // nor reset.
        if (categories.isNotEmpty()) return
        val cached = launcher.iconLoader.getIconEntries(iconSource)
        if (cached != null) {
            categories = cached
            // A cache hit shows the first category. When the cache came from this method, that is
            // the "All" entry.
            val icons = categories.firstOrNull()?.entries
            updateList(
                icons?.map { CustomIconItem(launcher, this@SelectCustomIconScreen, it) } ?: ArrayList(0)
            )
            return
        }
        launcher.loadingIndicator().setLoading(true)
        // The list is cleared before streaming so that Items results append to an empty list.
        updateList(ArrayList())
        val allIcons = ArrayList<IconItem>()
        // The indicator is reset however the stream ends: done, failed or cancelled.
        iconSource.loadIconList().onCompletion { launcher.loadingIndicator().setLoading(false) }.collect(object : FlowCollector<IconPackData.IconListResult> {
            override suspend fun emit(value: IconPackData.IconListResult) {
                when (value) {
                    is IconPackData.IconListResult.Items -> {
                        // allIcons also backs the "All" category, so icons from later results are
                        // added to the same list.
                        allIcons.addAll(value.items)
                        // Batches are appended to itemsList and announced with notifyItemsChanged
                        // instead of updateList, so earlier batches stay visible.
                        itemsList.addAll(
                            value.items
                                .map { item -> CustomIconItem(launcher, this@SelectCustomIconScreen, item) }
                        )
                        notifyItemsChanged()
                    }
                    is IconPackData.IconListResult.Categories -> {
                        val all = value.categories.toMutableList()
                        // The first category holds every icon loaded so far
                        all.add(0, IconEntryList("All", allIcons))
                        // Each Categories result replaces the previous categories. Because "All"
                        // shares the allIcons list, Items results that arrive afterwards still
                        // land in it.
                        categories = all
                    }
                }
            }
        })
        // Categories are cached only if a Categories result arrived, so a stream without one
        // reloads on the next visit.
        if (categories.isNotEmpty()) {
            launcher.iconLoader.onIconPackLoaded(iconSource, categories)
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        showCategoryPicker()
    }

    override fun saveSelection(): Boolean {
        // The list screen is hidden only when the base save reports success.
        if (super.saveSelection()) {
            launcher.launcherScreen.hideListScreen()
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

    override fun onSearchQuery(query: String) {
        // The icons shown now are narrowed when the query extends the last one.
        val shown = itemsList.filterIsInstance<CustomIconItem>()
        SearchCustomIconTask(launcher, this, categories, shown, lastQuery, query, pathResolver)
    }

    override fun onSearchResult(result: SearchCustomIconTask.SearchResult) {
        // This is stored so the next onSearchQuery can pass it as the previous query.
        lastQuery = result.query
        // An empty query brings back the chosen category.
        if (result.query.isEmpty()) showCategory(selectedCategory) else updateList(result.entries)
    }

    override fun setCustomIcon(item: IconItem) {
        // If the drawable for the index comes back null, the custom icon is not set.
        launcher.launch {
            val drawable = withContext(Dispatchers.IO) {
                iconSource.getDrawableById(item.index())
            } ?: return@launch
            launcher.iconPackManager.setCustomIcon(itemInfo,
                DrawableIconSource(item, drawable))
        }
        // This runs right after the launch, without waiting for the drawable to load, so the
        // screen can close while the icon is still being applied.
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
        // Rendering runs on the IO dispatcher using the loader's reshape setting. A null result is
        // not cached, so that index is tried again on the next load.
        val drawable = withContext(Dispatchers.IO) {
            shapeRenderer.render(
                iconSource.getDrawableById(index),
                launcher.iconLoader.reshapeNonAdaptiveIcons()
            )
        } ?: return null
        drawableCache.put(index, drawable)
        return drawable
    }

    /**
     * Two screens are equal when the base equality holds and both the icon pack and the item
     * match. hashCode combines the same three values with multiplier 31.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectCustomIconScreen) return false
        if (!super.equals(other)) return false
        if (iconSource != other.iconSource) return false
        return itemInfo == other.itemInfo
    }

    override fun hashCode(): Int {
        return (super.hashCode() * 31 + iconSource.hashCode()) * 31 + itemInfo.hashCode()
    }
}
