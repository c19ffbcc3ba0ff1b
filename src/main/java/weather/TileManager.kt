/*
 * Holds the position of the expanded tile and the layout width of the home list, and asks the
 * launcher screen to rebind or refresh whenever either one changes. onViewClick maps a clicked
 * view to its adapter position and passes it to onExpandChanged, which keeps at most one position
 * expanded.
 */
package weather

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherImpl

/**
 * The tiles of the home list: which one is expanded (at most one at a time) and the width they
 * are laid out in.
 */
class TileManager(private val launcher: LauncherImpl) {

    var expandedPosition = NO_POSITION
        private set

    var width = 0
        private set

    fun isExpanded(position: Int): Boolean = position == expandedPosition

    /**
     * Expands the tile at [position], or collapses it when it is the expanded one; the tile
     * expanded before collapses.
     */
    fun onExpandChanged(position: Int) {
        val previous = expandedPosition
        // The state changes before the rebinds, so rebound rows read the new isExpanded. For
        // example, with 3 expanded, a click on 5 rebinds 3 and then 5, and a second click on 5
        // rebinds only 5.
        expandedPosition = if (previous == position) NO_POSITION else position
        if (previous != NO_POSITION) {
            launcher.launcherScreen.updateItem(previous)
        }
        if (expandedPosition != NO_POSITION) {
            launcher.launcherScreen.updateItem(expandedPosition)
        }
    }

    /**
     * A click on [view], which shows [item] (a folder) in the home list: its row expands, or
     * collapses when it was the expanded one. A view outside the list, or in a row that shows
     * another item, changes nothing.
     */
    fun onViewClick(item: ItemInfo, view: View) {
        var parent = view.parent
        while (parent != null && parent !is RecyclerView) {
            parent = parent.parent
        }
        // A view with no RecyclerView ancestor, or with no position yet, gives -1, which getOrNull
        // turns into a null row.
        val position = (parent as? RecyclerView)?.findContainingViewHolder(view)?.adapterPosition ?: NO_POSITION
        val row = launcher.launcherScreen.adapter.getItems().getOrNull(position)
        // Checking the row's item drops a click whose position now holds a different item.
        if (row is ItemProvider && row.item == item) {
            onExpandChanged(position)
        }
    }

    fun updateWidth(width: Int) {
        // An unchanged width does nothing, so repeated calls with the same width cause no refresh.
        if (this.width != width) {
            this.width = width
            launcher.launcherScreen.refresh()
        }
    }

    companion object {
        const val NO_POSITION = -1
    }
}
