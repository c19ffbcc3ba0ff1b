/*
 * Shows font options in a recycler-backed sheet and hands the adapter's selected ids to
 * dialog.selectionCallback when the sheet is cancelled. FontSheet collects items through
 * FontOptionItem.addOption, and createDialog turns the sheet into a FontPickerDialog, whose init
 * connects a FontAdapter to the recycler view. The adapter's callbacks clear selectionPending or
 * dismiss the sheet. Cancel checks that flag before reporting.
 */
package dralalio.launcher.text

import android.graphics.Typeface
import android.view.View

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.BaseDialog
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.dialog.ItemDialogModel
import dralalio.launcher.dialog.RecyclerDialogBase

/**
 * Picker sheet for font options. A selection is reported through dialog.selectionCallback only when the
 * dialog is cancelled.
 */
class FontPickerDialog(
    host: DialogHost,
    model: FontSheet
) : RecyclerDialogBase<FontPickerDialog.FontSheet>(
    host, model, model.getLayoutResId(), model.getRecyclerId()
) {
    private val adapter: FontAdapter

    /**
     * Starts from the model's awaitingResult; when that is false, cancel reports selectedIds even
     * if the adapter's first callback never runs.
     */
    private var selectionPending = model.awaitingResult

    init {
        adapter = FontAdapter(
            model.getItems(),
            {
                // Cleared so that a later cancel passes selectedIds to the callback.
                selectionPending = false
                if (model.isDismissOnSelect) {
                    dismiss()
                }
            },
            {
                dismiss()
            },
            scope
        )
        recyclerView.adapter = adapter
    }

    override fun cancel() {
        super.cancel()
        if (!selectionPending) {
            dialog.selectionCallback?.invoke(adapter.selectedIds)
        }
    }

    class FontSheet(
        appComponent: AppComponent,
        builder: ItemDialogModel<FontOption>.Item.() -> Unit
    ) : ItemDialogModel<FontOption>(
        appComponent, builder
    ) {
        final override fun newOptionBuilder() = FontOptionItem()

        override fun createDialog(host: DialogHost): BaseDialog<out DialogModel> {
            return FontPickerDialog(host, this)
        }

        inner class FontOptionItem : Item() {
            fun addOption(
                option: FontOption,
                titleRes: Int = 0,
                title: CharSequence = host.getText(titleRes),
                subtitleRes: Int = 0,
                subtitle: CharSequence? = if (subtitleRes == 0) {
                    null
                } else {
                    host.getText(subtitleRes)
                },
                selected: Boolean = false,
                typeface: Typeface,
                onLongClick: ((View) -> Boolean)? = null
            ) {
                // The subtitle stays null unless a non-zero subtitleRes is given. Each item's
                // position is items.size at the moment it is added, so the first option gets 0,
                // the second 1, and so on.
                items += FontAdapter.FontItem(
                    title, subtitle, null, null, items.size, option, selected, R.layout.dialog_sheet_tile_radio_button_custom_font, true, typeface, onLongClick
                )
            }
        }
    }
}
