/*
 * Caches the entry's label at construction, binds it as the title of a dual-text row with the
 * subtitle hidden, and forwards launches to the entry.
 */
package weather

import android.view.View
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.LabelSection
import dralalio.launcher.scrollbar.NavItem
import weather.HsiAdapter.HsiViewHolder

/**
 * The row of one app or shortcut in the home list: its label, filed in the fast scroller under
 * the label's first letter.
 */
class EntryRowItem(owner: LauncherImpl, entry: ItemInfo) : EntryItem(owner, POSITION, entry) {
    private val label: CharSequence = entry.getLabel()

    /**
     * The first character, uppercased, picks the section: a label "maps" goes under "M", while
     * "7zip" or an empty label goes under "#".
     */
    override val navItem: NavItem = LabelSection(
        label.firstOrNull()?.uppercaseChar()?.let { if (it.isLetter()) it.toString() else "#" } ?: "#"
    )

    override fun bindContent(holder: HsiViewHolder) {
        // View type 27 makes the adapter create a DualTextViewHolder, so any other holder fails
        // this check.
        require(holder is HsiAdapter.DualTextViewHolder)
        holder.titleView.text = label
        holder.subtitleView.visibility = View.GONE
    }

    /**
     * Opens the entry from the row [view].
     */
    fun launch(view: View) {
        entry.launch(owner, view, this)
    }

    private companion object {
        /** Shown in the adapter's title and subtitle row. */
        const val POSITION = 27
    }
}
