package dralalio.launcher.widget

import android.app.Activity
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

/**
 * Configures the replace-favorites dialog; only confirming binds the widget.
 */
private class ReplaceFavoritesLambda(
		private val holder: WidgetRequest,
		private val manager: WidgetManager,
		private val activity: Activity,
) : (ActionDialog.Builder) -> Unit {

	override fun invoke(host: ActionDialog.Builder) {
		host.setTitleRes(R.string.dialog_widgets_favorites_replace_title)
		host.setMessage(R.string.dialog_widgets_favorites_replace_text)
		// Request fields are read on the button press, not when the dialog is built.
		host.setPositiveAction(R.string.dialog_widgets_favorites_replace_positive) { _, _ ->
			with (holder) {
				manager.bindProviderInfo(
						info,
						consumer,
						isConfigAllowed,
						false,
						getHolder(),
						activity = activity,
				)
			}
		}
		host.setNegativeAction(R.string.dialog_widgets_favorites_replace_negative)
	}

}
