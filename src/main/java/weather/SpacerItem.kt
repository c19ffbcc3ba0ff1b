/*
 * Binds an empty row whose only content is a height in pixels, fixed when the item is built.
 */
package weather

import dralalio.launcher.core.LauncherImpl
import weather.HsiAdapter.HsiViewHolder

/**
 * An empty row of [height] pixels that keeps space between the home list's sections.
 */
class SpacerItem(owner: LauncherImpl, private val height: Int) : ListItemBase(owner, POSITION) {
    override fun bindContent(holder: HsiViewHolder) {
        val params = holder.itemView.layoutParams
        // Writing layoutParams back requests a new layout, so it happens only when the height
        // differs. A view that has no params yet keeps its height.
        if (params != null && params.height != height) {
            params.height = height
            holder.itemView.layoutParams = params
        }
    }

    private companion object {
        const val POSITION = 0
    }
}
