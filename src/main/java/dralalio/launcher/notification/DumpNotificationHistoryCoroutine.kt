/*
 * Builds a plain-text dump of the notification listener's history and shows it in a dialog. The
 * public entry point starts the suspend builder in the owner's coroutine scope. For each entry,
 * the messenger info is looked up on the IO dispatcher. A relative time, that info and the entry
 * value are then appended, with a blank line between entries.
 */
package dralalio.launcher.notification

import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [NotificationDialogFactory.openDumpNotificationHistoryDialog] のコルーチン部分
 */
private suspend fun NotificationDialogFactory.dumpNotificationHistory() {
    val historyText = StringBuilder()
    var packageManager = owner.context.packageManager
    // When the listener is null, the loop runs zero times and the dialog is still requested, with
    // empty text.
    for (entry in owner.notificationManager.listener?.history.orEmpty().toList()) {
        // Only the messenger lookup runs on Dispatchers.IO. The appends below run after
        // withContext returns to the caller's context.
        val messengerInfo = withContext(Dispatchers.IO) {
            getMessenger(entry, packageManager, historyText)
        }
        historyText.apply {
            append(RelativeTimeText(context, entry.startTime, false).format())
            append(" ")
            append(messengerInfo)
            append(" - ")
            append(entry.value)
            append("\n\n")
        }
    }
    owner.dialogManager.requestDialog(
        block = NotificationHistoryDialogLambda(historyText)
    )
}

/** Collects the notification history and shows it in a dialog. */
fun NotificationDialogFactory.openDumpNotificationHistoryDialog() {
    owner.launch {
        dumpNotificationHistory()
    }
}
