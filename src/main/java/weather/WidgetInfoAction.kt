package weather

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.dialog.ItemDialogModel
import dralalio.launcher.widget.LauncherUtil
import dralalio.launcher.widget.LauncherWidget
import dralalio.launcher.widget.SectionHostView
import java.lang.ref.WeakReference

class WidgetInfoAction(
        launcher: LauncherImpl,
        private val itemInfo: ItemInfo,
        override val widget: LauncherWidget,
        override val index: Int
) : WidgetItemBase(launcher, 20, widget), WidgetInfo {

    override val count: Int
        get() = 0

    override val type: ItemType
        get() = ItemType.ITEM_INFO

    override fun onAction(holder: HsiAdapter.HsiViewHolder, v: View?): Boolean {
        val dialogManager = owner.dialogManager
        // Captured before the new dialog opens, so it refers to the earlier dialog; it holds null
        // when no dialog was showing.
        val shownDialog = WeakReference(dialogManager.currentDialog as? DialogModel)

        val dialog = WidgetDialog(itemInfo, widget)
        DialogLauncher.show(owner, widget.getLabel(), dialog) { result, cancelled ->
            // Unless cancelled, close the dialog that was showing before this one
            if (!cancelled) {
                // Nothing is dismissed when the earlier dialog was null or has been
                // garbage-collected.
                shownDialog.get()?.let { dialogManager.dismissDialog(it, false) }
            }
        }
        return true
    }

    override fun bindWidget(holder: HsiAdapter.HsiViewHolder) {
        (holder as SectionHostView).setWidget(widget)
    }

    override fun equals(other: ListItemBase): Boolean {
        return if (this === other) true
        else if (other !is WidgetInfo) false
        else {
            // Two items match on type identity and position alone; itemInfo and widget are never
            // compared.
            if (other.type !== type || other.index != index) {
                false
            } else {
                true
            }
        }
    }

    override fun canEqual(other: ListItemBase): Boolean {
        return this === other
    }

    companion object {
        /**
         * The options of [widget] on the home screen: whether it fills the screen width, and its
         * removal, which asks first.
         */
        fun showOptions(launcher: LauncherImpl, widget: LauncherWidget) {
            launcher.dialogManager.showDialog(ItemDialogModel<Int>(launcher) {
                addOption(0, R.string.app_options_widget_fill_screen, indicator = ItemDialogModel.Indicator.NO_INDICATOR)
                addOption(1, R.string.app_options_widget_remove, indicator = ItemDialogModel.Indicator.NO_INDICATOR)
                setDismissOnAction { ids ->
                    when (ids.firstOrNull()) {
                        0 -> LauncherUtil.showFillScreenDialog(launcher, widget)
                        1 -> widget.onActivate(launcher)
                    }
                }
            })
        }
    }
}
