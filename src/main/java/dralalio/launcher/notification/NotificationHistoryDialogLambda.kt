package dralalio.launcher.notification

import dralalio.launcher.dialog.ActionDialog

/** Fills the dialog with the collected notification history */
class NotificationHistoryDialogLambda(
        private val builder: StringBuilder
): (ActionDialog.Builder) -> Unit {
    override fun invoke(dialog: ActionDialog.Builder) {
        dialog.setTitle("Notification history")
        // Reads the builder when invoked, so anything appended before then appears.
        dialog.setMessage(builder.toString())
    }
}
