/*
 * Builds a titled loading dialog, shows it through the dialog manager as soon as it is
 * constructed, and dismisses that same dialog on request.
 */
package weather

import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.dialog.ActionDialog

/**
 * Shows a loading dialog from construction until [dismiss].
 */
class LoadingHandle(private val core: LauncherImpl) {
    private val dialog = ActionDialog(core.context, false) {
        setTitleRes(R.string.loading)
    }

    init {
        core.dialogManager.showDialog(dialog)
    }

    fun dismiss() {
        core.dialogManager.dismissDialog(dialog, false)
    }
}
