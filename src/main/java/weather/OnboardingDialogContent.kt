/*
 * Puts the onboarding sheet layout in a SheetDialog. show only makes the sheet view visible, and
 * the done button, found once at construction, dismisses the dialog.
 */
package weather

import android.view.View
import android.widget.Button
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.OnboardingDialog
import dralalio.launcher.dialog.SheetDialog

/**
 * The sheet of the onboarding tips: how to move around the launcher and reach its settings, with
 * a button that closes it.
 */
class OnboardingDialogContent(host: DialogHost, dialog: OnboardingDialog) :
    SheetDialog<OnboardingDialog>(host, dialog, R.layout.dialog_sheet_onboarding) {

    init {
        sheetView.findViewById<Button>(R.id.onboarding_done).setOnClickListener { dismiss() }
    }

    override fun show() {
        sheetView.visibility = View.VISIBLE
    }
}
