package dralalio.launcher.text

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.Homescreen
import dralalio.launcher.dialog.ActionDialog
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import weather.Logger

class FontManager {

	private inner class RemoveClickHandler(
			private val file: File,
			private val screen: Homescreen
	) {
		fun onRemoveClick(view: View): Boolean {
			screen.dialogManager.show {
				setTitle(titleFor(file.name))
				setMessage(R.string.font_remove_confirm_message)
				setPositiveButton(R.string.button_okay) { _, _ ->
					try {
						// File.delete signals most failures by returning false, so the catch only
						// sees thrown ones such as SecurityException.
						file.delete()
					} catch (ex: Exception) {
						Logger.report(ex)
					}
				}
				setCancelable()
				setCheckedChangeAction { _, _ ->
					scheduleRestart(screen)
				}
			}
			return true
		}
	}

	inner class FontDialogSetup(private val screen: Homescreen) {
		fun buildDialog(builder: ActionDialog.Builder) {
			with(builder) {
				setTitleRes(R.string.font_family_niagara_pro)
				setShowDivider()
				setContent(R.layout.font_niagara_pro_dialog_content) {
					initFontList(it, this@FontManager)
				}
				setMessage(R.string.font_niagara_neo_summary)
				// Without a purchase, purchase info replaces the apply button.
				if (screen.purchaseHelper.purchaseState.isPurchased) {
					setPositiveButton(R.string.font_apply) { _, _ ->
						if (purchaseState != 3) {
							screen.launch {
								delay(300)
								purchaseState = 3
								refreshFontList()
							}
						}
					}
				} else {
					setPurchaseInfo(screen.purchaseHelper)
				}
				setCancelButton(CancelAction(this@FontManager))
				setCheckedChangeAction(CheckedChangeAction(this@FontManager))
			}
		}
	}
}
