package dralalio.launcher.widget

import android.app.Activity
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

/**
 * Configures the replace-favorites dialog; only confirming binds the widget.
 */
internal class ReplaceFavoritesLambda(
		private val holder: WidgetManager.WidgetRequest,
		private val manager: WidgetManager,
		private val activity: Activity,
) : (ActionDialog.Builder) -> Unit {

	override fun invoke(host: ActionDialog.Builder) {
		host.setTitleRes(R.string.dialog_widgets_favorites_replace_title)
		host.setMessageRes(R.string.dialog_widgets_favorites_replace_text)
		// Request fields are read on the button press, not when the dialog is built.
		host.setButtonsRes(R.string.dialog_widgets_favorites_replace_positive) { _, _ ->
			with (holder) {
				manager.requestCreateWidget(
						providerInfo,
						itemInfo,
						isConfigAllowed,
						false,
						holder,
						activity = activity,
				)
			}
		}
		host.setNegativeButtonRes(R.string.dialog_widgets_favorites_replace_negative)
	}

}
