/*
 * Finds the list view in the inflated sheet and gives it a vertical linear layout. Showing the
 * sheet refreshes the adapter and then calls onShown; cancelling calls onShown before the base
 * cancel.
 */
package dralalio.launcher.dialog

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A bottom sheet whose content is a list: [layoutResId] is the sheet's layout and [recyclerId]
 * the list view in it.
 */
abstract class RecyclerDialogBase<DM : DialogModel>(
    host: DialogHost,
    model: DM,
    layoutResId: Int,
    recyclerId: Int
) : SheetDialog<DM>(host, model, layoutResId) {

    /** The inflated sheet. */
    val dialogView: ViewGroup get() = sheetView

    val recyclerView: RecyclerView = sheetView.findViewById<RecyclerView>(recyclerId).apply {
        layoutManager = LinearLayoutManager(context)
    }

    /** The model's items may have changed: subclasses refresh their adapter. */
    open fun onDataChanged() {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * The dialog's outcome is due: when it is shown again, and when it goes away (so a selection
     * made before closing is not lost).
     */
    open fun onShown() {
        recyclerView.stopScroll()
    }

    override fun show() {
        // The refresh comes before onShown, so subclasses see the current rows there.
        onDataChanged()
        onShown()
    }

    override fun cancel() {
        // onShown runs before super.cancel, while the sheet and its list still exist.
        onShown()
        super.cancel()
    }
}
