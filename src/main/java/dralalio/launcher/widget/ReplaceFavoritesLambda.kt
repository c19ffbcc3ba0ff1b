/*
 * Fills in the replace-favorites confirmation dialog for a stored widget request. Only the
 * positive button is given an action; the negative button gets only its text.
 */
package dralalio.launcher.widget

import android.app.Activity
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

internal class ReplaceFavoritesLambda(
		private val request: WidgetManager.WidgetRequest,
		private val manager: WidgetManager,
		private val activity: Activity,
) : (ActionDialog.Builder) -> Unit {

	override fun invoke(builder: ActionDialog.Builder) {
		builder.setTitleRes(R.string.dialog_widgets_favorites_replace_title)
		builder.setMessageRes(R.string.dialog_widgets_favorites_replace_text)
		builder.setButtonsRes(R.string.dialog_widgets_favorites_replace_positive) { _, _ ->
			with (request) {
				// The fourth argument is askReplace, passed as false, so requestCreateWidget skips
				// the question and allocates and binds an id at once.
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
		builder.setNegativeButtonRes(R.string.dialog_widgets_favorites_replace_negative)
	}

}
