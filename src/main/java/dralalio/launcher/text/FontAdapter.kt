/*
 * Extends the selection sheet adapter with one extra row type for fonts. Rows of the custom-font
 * layout get a FontViewHolder, which sets the title's typeface and wires or clears the long press.
 * Every other view type falls back to the base adapter.
 */
package dralalio.launcher.text

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.ItemHolder
import dralalio.launcher.dialog.SelectionSheetAdapter
import kotlinx.coroutines.CoroutineScope

/**
 * The font picker's list: the rows of [FontItem] show their title in the font they offer, and a
 * long press runs the row's own action (removing an earlier custom font).
 */
internal class FontAdapter(
    items: List<SelectionItem>,
    onSelectionChanged: () -> Unit,
    onButtonClick: () -> Unit,
    scope: CoroutineScope
) : SelectionSheetAdapter<FontOption>(items, onSelectionChanged, onButtonClick, scope) {

    override fun createViewHolder(view: View, viewType: Int): ItemHolder<out SelectionItem> {
        return when (viewType) {
            R.layout.dialog_sheet_tile_radio_button_custom_font -> FontViewHolder(view)
            else -> super.createViewHolder(view, viewType)
        }
    }

    class FontItem(
        text: CharSequence,
        secondaryText: CharSequence?,
        imageLoader: (suspend () -> Drawable?)?,
        onClick: ((View, Boolean) -> Unit)?,
        stableId: Int,
        itemId: FontOption,
        isChecked: Boolean,
        layoutRes: Int,
        selectable: Boolean,
        val typeface: Typeface,
        val onLongClick: ((View) -> Boolean)?
    ) : CheckableItem<FontOption>(
        text, secondaryText, imageLoader, onClick, stableId, itemId, isChecked, layoutRes, selectable
    ) {
        /** The toggled copy keeps the typeface and the long-press action. */
        override fun toggled() = FontItem(
            text, secondaryText, imageLoader, onClick, stableId, itemId, !isChecked, layoutRes,
            selectable, typeface, onLongClick
        )
    }

    inner class FontViewHolder(view: View) : CompoundViewHolder<FontItem>(view) {
        override fun bind(item: FontItem) {
            super.bind(item)
            headerText.typeface = item.typeface
            val onLongClick = item.onLongClick
            if (onLongClick != null) {
                // The listener returns the action's result, so the action itself decides whether
                // the press is consumed.
                itemView.setOnLongClickListener { onLongClick(it) }
            } else {
                // Holders are recycled, so a row without a long-press action must clear any
                // listener a previous row left behind.
                itemView.setOnLongClickListener(null)
                // Needed after the line above, because setOnLongClickListener turns long-clickable
                // on even when given null.
                itemView.isLongClickable = false
            }
        }
    }
}
