/*
 * Builds the rows of a selection sheet: text headers and messages, checkable tiles and a positive
 * button, each holder picked by its layout resource. Items are immutable, so a click on a tile
 * hands a toggled copy back to getItems() instead of changing the old item. For single-choice
 * tiles, the previously checked one is flipped back in the same pass. After each tile click,
 * onSelectionChanged runs so callers can read selectedIds. Tile icons load lazily in coroutines on
 * the given scope, one job per holder.
 */
package dralalio.launcher.dialog

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import dralalio.launcher.R
import dralalio.launcher.util.ActivityOptionsHelper
import dralalio.launcher.util.SwitchCaseException

import common.ItemListAdapter
import common.ItemModels.ItemModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal open class SelectionSheetAdapter<ItemId : Any>(
    items: List<SelectionItem>,
    private val onSelectionChanged: () -> Unit,
    private val onButtonClick: () -> Unit,
    private val scope: CoroutineScope
): ItemListAdapter<SelectionSheetAdapter.SelectionItem>(SelectionItem::class.java, items) {
    /**
     * Adds to the existing list through getItems(); it does not clear what is already there.
     */
    fun setItems(value: Collection<SelectionItem>) {
        getItems().addAll(value)
    }

    /**
     * The view type is a layout resource id; an id not listed here throws SwitchCaseException.
     */
    override fun createViewHolder(view: View, viewType: Int): ItemHolder<out SelectionItem> {
        return when (viewType) {
            R.layout.dialog_sheet_button_positive ->
                ButtonViewHolder<ButtonItem>(view)
            // Four tile layouts share one holder, which is why its compound button and icon
            // lookups are nullable.
            R.layout.dialog_sheet_tile_checkbox,
                    R.layout.dialog_sheet_tile_no_selection_indicator,
                    R.layout.dialog_sheet_tile_radio_button,
                    R.layout.dialog_sheet_tile_switch ->
                CompoundViewHolder<CheckableItem<ItemId>>(view)
            R.layout.dialog_sheet_message,
                    R.layout.dialog_sheet_tile_subheader ->
                HeaderViewHolder<TextItem>(view)
            else ->
                throw SwitchCaseException(viewType)
        }
    }

    /**
     * Collects itemId from every checked CheckableItem in list order, so a single-choice sheet
     * yields at most one id per group of selectable tiles.
     */
    val selectedIds: Collection<ItemId>
        get() = getItems().mapNotNull {
            if (it is CheckableItem<*> && it.isChecked)
                @Suppress("UNCHECKED_CAST") (it.itemId) as ItemId
            else null
        }

    /*
     * Items
     */
    abstract class SelectionItem(
        val stableId: Int
    ): ItemModel<SelectionItem> {
        /**
         * Identity is stableId alone, so a toggled copy counts as the same row as the item it came
         * from.
         */
        override fun areItemsTheSame(other: SelectionItem) = stableId == other.stableId

        /**
         * Plain items never report a content change; subclasses add their own checks.
         */
        override fun areContentsTheSame(other: SelectionItem): Boolean {
            return true
        }

        /**
         * Orders rows by stableId: ids 3 and 5 give -2, so 3 comes first.
         */
        override fun compareTo(other: SelectionItem) = stableId - other.stableId
    }

    open class TextItem(
        val text: CharSequence,
        stableId: Int,
        override val layoutRes: Int
    ): SelectionItem(stableId)

    open class CheckableItem<ItemId>(
        text: CharSequence,
        val secondaryText: CharSequence?,
        val imageLoader: (suspend () -> Drawable?)?,
        protected val onClick: ((View, Boolean) -> Unit)?,
        stableId: Int,
        val itemId: ItemId,
        val isChecked: Boolean,
        layoutRes: Int,
        val selectable: Boolean
    ): TextItem(text, stableId, layoutRes) {
        var image: Drawable? = null
        /**
         * True from the start when there is no loader, so rows without an icon never launch a
         * load.
         */
        var imageLoaded = imageLoader == null
            private set

        override fun areContentsTheSame(other: SelectionItem): Boolean {
            // Throws IllegalArgumentException if compared with a non-checkable item.
            require(other is CheckableItem<*>)
            return super.areContentsTheSame(other) && isChecked == other.isChecked
                    && imageLoader == other.imageLoader
        }

        fun invokeOnClick(view: View) {
            onClick?.invoke(view, isChecked)
        }

        /**
         * Carries over the image and imageLoaded so the copy does not show an empty icon or start
         * a new load.
         */
        open fun toggled() =
                CheckableItem(text, secondaryText, imageLoader, onClick, stableId, itemId,
                        !isChecked, layoutRes, selectable).also {
                    it.image = image
                    it.imageLoaded = imageLoaded
                }
    }

    open class ButtonItem(
        text: CharSequence,
        stableId: Int,
        layoutRes: Int = R.layout.dialog_sheet_button_positive,
        val onClick: ((View) -> Unit)?
    ): TextItem(text, stableId, layoutRes)

    /*
     * View Holders
     */
    open inner class HeaderViewHolder<Item : TextItem>(view: View) : ItemHolder<Item>(view) {
        protected val headerText: TextView = itemView.findViewById(R.id.header_text_view)

        override fun bind(item: Item) {
            headerText.text = item.text
        }
    }

    open inner class ButtonViewHolder<Item : ButtonItem>(view: View) : HeaderViewHolder<Item>(view) {
        init {
            // The item's own handler runs first, then the sheet-level onButtonClick.
            setItemClickHandler(itemView) { v, item ->
                item.onClick?.invoke(v)
                onButtonClick()
            }
        }
    }

    open inner class CompoundViewHolder<Item : CheckableItem<ItemId>>(view: View)
        : HeaderViewHolder<Item>(view) {
        private val checkBox: CompoundButton? = itemView.findViewById(R.id.compound_button)
        private val secondaryTextView: TextView = itemView.findViewById(R.id.secondary_text_view)
        private val iconImageView: ImageView? = itemView.findViewById(R.id.icon_image_view)
        private var imageJob: Job? = null

        init {
            setItemClickHandler(itemView) { view, item ->
                if (item.selectable) {
                    // Selectable items act as a single choice: only an unchecked one changes the selection
                    if (!item.isChecked) {
                        // For each selectable tile that is checked, or is the clicked one, a
                        // toggled copy is made. If A is checked and B is clicked, A becomes
                        // unchecked and B checked. Each copy's onClick gets its new state.
                        getItems().addAll(
                                getItems().mapNotNull {
                                    when {
                                        it is CheckableItem<*> && it.selectable &&
                                                (it.isChecked || it == item) ->
                                            @Suppress("UNCHECKED_CAST")
                                            (it as CheckableItem<ItemId>).toggled().apply {
                                                invokeOnClick(view)
                                            }
                                        else -> null
                                    }
                                })
                    }
                } else {
                    // A non-selectable tile toggles on its own without touching the others.
                    getItems().add(item.toggled().apply {
                        invokeOnClick(view)
                    })
                }
                // Runs even when a checked selectable tile is clicked and nothing changed.
                onSelectionChanged()
            }
        }

        private fun assureImageLoaded(item: Item, imageView: ImageView) {
            // A recycled holder must drop the load for its previous item, or that image could land
            // on the new row.
            imageJob?.cancel()
            imageJob = null
            kotlin.run {
                imageView.visibility = if (item.imageLoader == null) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                if (item.imageLoaded) {
                    imageView.setImageDrawable(item.image)
                } else {
                    imageView.setImageDrawable(null)
                    // Kept transparent until the loaded drawable fades in.
                    imageView.alpha = 0.0f
                    imageJob = scope.launch {
                        item.image = item.imageLoader?.invoke()
                        // Skips setting the drawable if the job was cancelled while the loader
                        // ran.
                        if (isActive) imageView.setImageDrawable(item.image)
                        ActivityOptionsHelper.fadeIn(imageView, 200L)
                    }
                }
            }
        }

        override fun bind(item: Item) {
            super.bind(item)
            checkBox?.isChecked = item.isChecked

            val secondaryText = item.secondaryText
            // A null or empty secondary text hides the view so the tile does not keep a blank
            // line.
            if (secondaryText != null && secondaryText.isNotEmpty()) {
                secondaryTextView.visibility = View.VISIBLE
                secondaryTextView.text = secondaryText
            } else {
                secondaryTextView.visibility = View.GONE
            }

            iconImageView?.let { assureImageLoaded(item, it) }
        }
    }
}
