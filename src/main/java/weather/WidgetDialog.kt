/*
 * Builds a one-button dialog that flips a home widget between full width and kept margins. It
 * pushes the new alignment to the widget host and reports the outcome through onResult.
 */
package weather

import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.widget.LauncherWidget

/**
 * The options of a widget on the home screen: whether it fills the screen width (alignment 1) or
 * keeps the tile margins (alignment 0). [item] is the launcher item whose row holds the widget;
 * its icon heads the dialog.
 */
class WidgetDialog(private val item: ItemInfo, private val widget: LauncherWidget) {

    /**
     * Builds the dialog. Confirming switches the alignment and reports the new one; cancelling
     * reports the current one with cancelled = true.
     */
    fun build(core: LauncherImpl, title: CharSequence, onResult: (Int, Boolean) -> Unit): ActionDialog {
        // This is read once, when the dialog is built, so the button label and the value it sets
        // both follow the alignment the dialog opened with. For example, alignment 1 shows a
        // Disable button that sets 0.
        val filled = widget.alignment == 1
        return ActionDialog(core.context, true) {
            setTitle(title)
            setIcon(item.getIcon())
            setMessageRes(R.string.app_options_widget_fill_screen)
            setButtonsRes(if (filled) R.string.button_disable else R.string.button_enable) { _, _ ->
                val alignment = if (filled) 0 else 1
                // The host gets the new alignment before onResult is called with it.
                core.widgetHost.updateHomeWidgetAlignment(alignment)
                onResult(alignment, false)
            }
            setCancelButton { _, _ ->
                onResult(widget.alignment, true)
            }
        }
    }
}
