/*
 * Restarts the launcher by starting the home activity in a new, cleared task and then killing the
 * current process.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.os.Process
import dralalio.launcher.ui.HomeActivity

/**
 * Starts the launcher anew, for settings that are only read when the app starts (a forced
 * locale, character bundling).
 */
object AppRestarter {

    /**
     * Opens the home screen in a fresh task and ends this process, so the next start builds
     * everything again.
     */
    fun restart(context: Context) {
        val intent = Intent(context, HomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        // The start is requested before the kill; the other way round, the process would end
        // before it asked for the new home screen.
        Process.killProcess(Process.myPid())
    }
}
