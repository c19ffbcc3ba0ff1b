/*
 * Setup tiles for the home screen. Tile is a RecyclerView holder that forwards clicks on its row.
 * ListTile keeps an expanded flag and a selection of apps. Its subclasses supply actions and a
 * summary, and react through onItemsUpdated, which setSelectedItems calls after each replacement.
 */
package weather

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherImpl

/**
 * The kinds of setup tiles shown on the home screen.
 */
enum class TileKind {
    ADD_TO_FAVORITES,
    SEARCH
}

/**
 * The text a collapsed tile shows under its title.
 */
class TileSummary(val text: CharSequence, val maxLines: Int = 2)

/**
 * Told when the user picks a tile.
 */
fun interface TileListener {
    fun onTileClicked(tile: Tile)
}

/**
 * The row of a home screen tile, inflated into [itemView]. A highlighted tile is drawn raised.
 */
open class Tile(
    val screen: LauncherImpl,
    private val listener: TileListener,
    itemView: View,
    val highlighted: Boolean = false
) : RecyclerView.ViewHolder(itemView) {
    init {
        // The highlight is carried by the view's activated state, which drawable state lists can
        // match.
        itemView.isActivated = highlighted
        // The holder passes itself, so the listener can read its screen and highlight.
        itemView.setOnClickListener { listener.onTileClicked(this) }
    }
}

/**
 * A setup tile that expands into a list of apps to select. Subclasses give its actions and what
 * happens to the selection.
 */
abstract class ListTile(
    private val screen: LauncherImpl,
    val kind: TileKind,
    val title: CharSequence,
    private val selectable: Boolean
) {
    protected val context: Context = screen.context

    private val selection = mutableListOf<ItemInfo>()

    var expanded = false
        private set

    protected fun getAppComponent(): LauncherImpl = screen

    /**
     * Returns the held list itself, not a copy, so it changes with each later setSelectedItems
     * call.
     */
    protected fun getSelectedItems(): List<ItemInfo> = selection

    /**
     * Replaces the selection and hands it to [onItemsUpdated].
     */
    fun setSelectedItems(items: List<ItemInfo>) {
        if (!selectable) {
            return
        }
        // items must not be this held list, because clear runs first and would empty it before
        // addAll.
        selection.clear()
        selection.addAll(items)
        // onItemsUpdated receives the held list. A tile that is not selectable ignores the call,
        // so its selection stays empty.
        onItemsUpdated(selection)
    }

    fun expand() {
        expanded = true
    }

    protected fun collapse() {
        expanded = false
    }

    open fun isAvailable(): Boolean = selectable

    abstract fun getActions(): Array<ListItemBase>

    abstract fun onItemsUpdated(list: List<ItemInfo>)

    abstract fun createSummary(): TileSummary
}
