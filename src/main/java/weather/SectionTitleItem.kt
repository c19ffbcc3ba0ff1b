/*
 * Binds the widget preview list's title text, in the bold label typeface, into a text row.
 */
package weather

import android.widget.TextView
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.text.FontManager

/**
 * The title row above the widget previews: what picking a preview does (add a widget, or replace
 * the one there), in the heading typeface.
 */
class SectionTitleItem(owner: LauncherImpl, private val fonts: FontManager) : ListItemBase(owner, POSITION) {

    override fun bindContent(holder: HsiAdapter.HsiViewHolder) {
        // A bound view that is not a TextView is left untouched, typeface included.
        val textView = holder.itemView as? TextView ?: return
        textView.typeface = fonts.fontSet.pickTypeface(isLabel = true, isBold = true)
        // This is the same title resource the settings root page uses for its widget row, so both
        // read alike.
        textView.setText(owner.widgetHost.getCustomWidgetTitleRes())
    }

    private companion object {
        const val POSITION = 19
    }
}
