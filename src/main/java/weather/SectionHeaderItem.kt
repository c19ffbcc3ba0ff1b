/*
 * Binds one fast scroller section's title into a text row and reports that section as the row's
 * navItem.
 */
package weather

import android.widget.TextView
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.NavItem
import weather.HsiAdapter.HsiViewHolder

/**
 * The header row above the items of one fast scroller section, showing the section's title.
 */
class SectionHeaderItem(host: LauncherImpl, val section: NavItem) : ListItemBase(host, POSITION) {
    override val navItem: NavItem
        get() = section

    override fun bindContent(holder: HsiViewHolder) {
        (holder.itemView as? TextView)?.text = section.toString()
    }

    private companion object {
        /**
         * Every section header passes this same value to ListItemBase.
         */
        const val POSITION = 1
    }
}
