package weather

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
        expandedPosition = if (previous == position) NO_POSITION else position
        if (previous != NO_POSITION) {
            launcher.dialogs.updateItem(previous)
        }
        if (expandedPosition != NO_POSITION) {
            launcher.dialogs.updateItem(expandedPosition)
        }
    }

    fun updateWidth(width: Int) {
        if (this.width != width) {
            this.width = width
            launcher.dialogs.refresh()
        }
    }

    companion object {
        const val NO_POSITION = -1
    }
}
