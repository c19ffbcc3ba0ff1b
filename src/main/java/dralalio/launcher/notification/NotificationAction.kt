/*
 * Wraps one notification reply action together with the remote input it fills and its ready-made
 * choices. A typed reply is sent by filling the text into an intent that is attached to the
 * action's PendingIntent.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * The action of a notification that takes a free-form text reply: the [item] it is shown as, the
 * [RemoteInput] the reply is filled into and the reply choices offered as chips.
 */
class NotificationAction(
    val notification: NotificationItem,
    val item: NotificationActionInfo,
    private val sourceAction: Notification.Action,
    val intent: PendingIntent,
    val remoteInput: RemoteInput,
    private val choices: List<CharSequence>,
) {
    /** The notification action this reply belongs to. */
    fun getSourceAction(): Notification.Action = sourceAction

    /** Up to three ready-made replies. */
    fun getChoices(): List<CharSequence> = choices

    /**
     * Sends [text] as the reply, the way the system's own reply field does: the text goes into
     * the remote input's results and the action's intent is sent with them.
     *
     * @return false when the posting app no longer accepts the intent
     */
    fun send(context: Context, text: CharSequence): Boolean {
        val fillIn = Intent()
        val results = Bundle()
        results.putCharSequence(remoteInput.resultKey, text)
        // The results bundle is keyed by the remote input's result key, the key the posting app
        // reads the reply from.
        RemoteInput.addResultsToIntent(arrayOf(remoteInput), fillIn, results)
        return try {
            // Request code 0; the fill-in intent adds the reply results to the action's own
            // intent.
            intent.send(context, 0, fillIn)
            true
        } catch (e: PendingIntent.CanceledException) {
            false
        }
    }
}
