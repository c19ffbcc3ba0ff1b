/*
 * Builds a plain-text ACTION_SEND intent and passes it to startChooser, so the user picks the
 * receiving app.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import dralalio.launcher.util.AppLauncher.startChooser

/** Hands text to other apps through the system share sheet. */
object ShareUtil {
    /** Shares [text] as plain text with [subject]; the share sheet is titled [chooserTitle]. */
    fun share(context: Context, text: CharSequence, subject: CharSequence?, chooserTitle: CharSequence?) {
        // subject and chooserTitle may be null; the extras are then put with a null value.
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TITLE, chooserTitle)
        context.startChooser(intent)
    }
}
