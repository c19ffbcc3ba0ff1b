package dralalio.launcher.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Helpers of the secret commands that show internal state.
 */
object DebugUtils {

    /**
     * Shows [text] under [title] in a dialog whose button copies the text.
     */
    fun showInfoDialog(component: AppComponent, title: CharSequence, text: CharSequence) {
        val context = component.context
        component.dialogManager.requestDialog {
            setTitle(title)
            setMessage(text)
            setButtons(context.getText(R.string.button_copy)) { _, _ ->
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(title, text))
                Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shows how often each stored app was opened, most used first.
     */
    fun dumpUsage(component: AppComponent) {
        component.launch {
            val dump = withContext(Dispatchers.IO) {
                component.database.appDao.all
                    .sortedByDescending { it.usage() }
                    .joinToString("\n") { "${it.usage()}  ${it.label()} (${it.packageName()})" }
            }
            showInfoDialog(component, "Usage", dump.ifEmpty { "-" })
        }
    }
}
