/*
 * Builds the widget dialog with the launcher, the title and the result callback, then hands it to
 * the dialog manager to show.
 */
package weather

import dralalio.launcher.core.LauncherImpl

/**
 * Shows the widget option dialogs through the component's dialog manager.
 */
object DialogLauncher {

    fun show(core: LauncherImpl, title: CharSequence, dialog: WidgetDialog, onResult: (Int, Boolean) -> Unit) {
        core.dialogManager.showDialog(dialog.build(core, title, onResult))
    }
}
