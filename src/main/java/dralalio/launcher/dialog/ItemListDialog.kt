/*
 * Shows a recycler-based selection list with an optional small image. Selecting an item clears
 * awaitingResult and dismisses if the model asks for it. onShown hands the adapter's selected ids
 * to the selection callback only when no result is still awaited.
 */
package dralalio.launcher.dialog

import android.view.View
import android.widget.ImageView
import dralalio.launcher.R

class ItemListDialog<ItemId : Any>(
    host: DialogHost,
    model: ItemDialogModel<ItemId>,
) : RecyclerDialogBase<ItemDialogModel<ItemId>>(
    host,
    model,
    model.getLayoutResId(),
    model.getRecyclerId(),
) {
    /**
     * Copied from the model so a selection can clear it locally; while it is true, onShown skips
     * the callback.
     */
    private var awaitingResult: Boolean = model.awaitingResult

    private val smallImageView = dialogView.findViewById<ImageView>(R.id.small_image_view)

    private val adapter = SelectionSheetAdapter<ItemId>(
        items = model.getItems(),
        onSelectionChanged = {
            awaitingResult = false
            if (model.isDismissOnSelect) {
                dismiss()
            }
        },
        onButtonClick = { dismiss() },
        scope = scope
    )

    init {
        val smallImageDrawable = model.getSmallImageDrawable()
        val hasSmallImage = smallImageDrawable != null
        if (hasSmallImage) {
            smallImageView.visibility = View.VISIBLE
            // Clearing the tint shows the drawable in its own colors.
            if (!model.isTintEnabled()) {
                smallImageView.imageTintList = null
            }
            smallImageView.setImageDrawable(smallImageDrawable)
        } else {
            smallImageView.visibility = View.GONE
        }

        recyclerView.adapter = adapter

    }

    override fun onDataChanged() {
        super.onDataChanged()
        // An empty list leaves the adapter's current items in place.
        if (dialog.itemsToShow.isNotEmpty()) {
            adapter.setItems(dialog.itemsToShow)
        }
    }

    override fun onShown() {
        super.onShown()
        if (!awaitingResult) {
            dialog.selectionCallback?.let { it(adapter.selectedIds) }
        }
    }
}
