/*
 * A home tile whose view is inflated from the search layout without attaching it to the group,
 * exposing the layout's secondary text view.
 */
package weather

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl

class SearchTile(
        screen: LauncherImpl,
        listener: TileListener,
        group: ViewGroup,
        highlighted: Boolean
) : Tile(
        screen,
        listener,
        LayoutInflater.from(group.context).inflate(R.layout.home_tile_search, group, false),
        highlighted = highlighted
) {
    val secondaryText: TextView = itemView.findViewById(R.id.secondary_text_view)
}
