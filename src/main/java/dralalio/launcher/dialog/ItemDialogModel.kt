/*
 * Builds the list of sheet rows once, in the constructor, by running the builder lambda on an Item
 * made by newOptionBuilder. Each add call appends a row whose position is the list's size at that
 * moment, so rows keep the order of the calls. The model makes an ItemListDialog as its presenter,
 * which reads the rows, the small image and the selection callback. Switch and checkbox rows
 * toggle on their own, while radio rows and rows without an indicator are selectable and take part
 * in setSelected.
 */
package dralalio.launcher.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

/**
 * Model of a sheet that lists options, switches, messages and buttons. The builder runs once at
 * construction; the ids of the checked items go to the selection callback, and a selection
 * dismisses the sheet when [isDismissOnSelect] is set.
 */
open class ItemDialogModel<ItemId : Any>(
    val component: AppComponent,
    builder: Item.() -> Unit
) : DialogModel() {

    /** How an option row shows whether it is selected. */
    enum class Indicator(val layoutRes: Int, val selectable: Boolean) {
        /**
         * selectable marks the kinds that form a single choice; setSelected checks and unchecks
         * only those.
         */
        RADIO_BUTTON(R.layout.dialog_sheet_tile_radio_button, true),
        CHECKBOX(R.layout.dialog_sheet_tile_checkbox, false),
        SWITCH(R.layout.dialog_sheet_tile_switch, false),
        NO_INDICATOR(R.layout.dialog_sheet_tile_no_selection_indicator, true)
    }

    /**
     * Shared with Item and the presenter. The builder appends rows here, and setSelected replaces
     * entries in place.
     */
    internal val items = ArrayList<SelectionSheetAdapter.SelectionItem>()

    /** Receives the checked ids. */
    var selectionCallback: ((Collection<ItemId>) -> Unit)? = null
        private set

    /** True until the user has changed the selection; the presenter keeps its own copy. */
    val awaitingResult = true

    var isDismissOnSelect = false
        private set

    private var smallImage: Drawable? = null
    private var tintSmallImage = true

    init {
        // Runs the builder during construction, so every row exists before a presenter is created.
        // A subclass's newOptionBuilder is called from here as well.
        newOptionBuilder().builder()
    }

    /** The builder handed to the builder lambda; subclasses give their own. */
    open fun newOptionBuilder(): Item = Item()

    /** The presenter of this model. */
    open fun createDialog(host: DialogHost): BaseDialog<out DialogModel> = ItemListDialog(host, this)

    override fun createPresenter(host: DialogHost): BaseDialog<*> = createDialog(host)

    fun getLayoutResId(): Int = R.layout.dialog_sheet_item_list

    fun getRecyclerId(): Int = R.id.recycler_view

    internal fun getItems(): List<SelectionSheetAdapter.SelectionItem> = items

    /** The items to show when the data changes; the same list the sheet was built from. */
    internal val itemsToShow: List<SelectionSheetAdapter.SelectionItem> get() = items

    fun getSmallImageDrawable(): Drawable? = smallImage

    fun isTintEnabled(): Boolean = tintSmallImage

    open inner class Item {
        /** Resolves the texts of the items. */
        val host: Context get() = component.context

        internal val items get() = this@ItemDialogModel.items

        fun setTitleRes(res: Int) {
            // items.size is read before the add, so the first row gets position 0, the next 1, and
            // so on.
            items += SelectionSheetAdapter.TextItem(host.getText(res), items.size, R.layout.dialog_sheet_tile_subheader)
        }

        fun setMessageRes(res: Int) {
            items += SelectionSheetAdapter.TextItem(host.getText(res), items.size, R.layout.dialog_sheet_message)
        }

        fun setSmallImage(drawable: Drawable?, tint: Boolean = true) {
            smallImage = drawable
            tintSmallImage = tint
        }

        /** Adds a row for [value]; radio rows form a single choice, switch and checkbox rows toggle alone. */
        fun addOption(
            value: ItemId,
            titleRes: Int = 0,
            title: CharSequence = host.getText(titleRes),
            summaryRes: Int = 0,
            summary: CharSequence? = if (summaryRes == 0) null else host.getText(summaryRes),
            iconLoader: (suspend () -> Drawable?)? = null,
            checked: Boolean = false,
            indicator: Indicator = Indicator.RADIO_BUTTON
        ) {
            // The row keeps value as its id. Its layout and selectable flag come from the
            // indicator, so a SWITCH row uses the switch tile and is not selectable. Default
            // arguments resolve in order, so the title comes from titleRes unless title is given.
            items += SelectionSheetAdapter.CheckableItem(
                title, summary, iconLoader, null, items.size, value, checked, indicator.layoutRes, indicator.selectable
            )
        }

        /** Adds a button row; a click runs [onClick] and closes the sheet. */
        fun addButton(textRes: Int, onClick: (View) -> Unit) {
            items += SelectionSheetAdapter.ButtonItem(host.getText(textRes), items.size, onClick = onClick)
        }

        fun addSwitch(value: ItemId, titleRes: Int, summaryRes: Int = 0, checked: Boolean) {
            // A switch is an option with the SWITCH indicator, so its id is among the checked ids
            // like any other option's.
            addOption(value, titleRes, summaryRes = summaryRes, checked = checked, indicator = Indicator.SWITCH)
        }

        /** Checks the selectable row holding [value] and unchecks the other selectable rows. */
        fun setSelected(value: ItemId) {
            // Example: with radio rows A (checked), B and C, setSelected(B) unchecks A, checks B
            // and leaves C alone. Switch and checkbox rows are never touched.
            for (i in items.indices) {
                val item = items[i]
                if (item is SelectionSheetAdapter.CheckableItem<*> && item.selectable &&
                    item.isChecked != (item.itemId == value)
                ) {
                    // Only rows whose state differs are replaced, by their toggled form; all other
                    // entries stay as they are.
                    items[i] = item.toggled()
                }
            }
        }

        fun setOnChangeListener(listener: (Collection<ItemId>) -> Unit) {
            selectionCallback = listener
        }

        /** Like [setOnChangeListener], and a selection closes the sheet. */
        fun setDismissOnAction(actionCallback: (Collection<ItemId>) -> Unit) {
            // Both setters use the same callback; only this flag makes a selection close the
            // sheet.
            isDismissOnSelect = true
            selectionCallback = actionCallback
        }
    }
}
