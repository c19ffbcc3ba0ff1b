package weather

import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.annotation.StringRes
import dralalio.launcher.R
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's one error reporter. Exceptions go to the installed [Tree]s (Timber-like; the app
 * installs a [DebugTree] in debuggable builds); with no tree installed they are written to the
 * system log. The show* members also tell the user with a toast, posted to the main thread.
 */
object Logger {
    private const val TAG = "Launcher"

    private val trees = CopyOnWriteArrayList<Tree>()

    /** Receives every logged exception. */
    abstract class Tree {
        abstract fun log(priority: Int, message: String?, t: Throwable)
    }

    /** Writes everything to logcat with the stack trace. */
    open class DebugTree : Tree() {
        override fun log(priority: Int, message: String?, t: Throwable) {
            Log.println(priority, TAG, (message?.let { "$it\n" } ?: "") + Log.getStackTraceString(t))
        }
    }

    @JvmStatic
    fun install(tree: Tree) {
        trees.add(tree)
    }

    /** Logs [e] at error level, with an optional [message]. */
    @JvmStatic
    @JvmOverloads
    fun logException(e: Throwable, message: String? = null) {
        log(Log.ERROR, message, e)
    }

    /** Logs [e] at warning level: a condition the code recovers from. */
    @JvmStatic
    fun logWarning(e: Throwable, message: String? = null) {
        log(Log.WARN, message, e)
    }

    /** Tells the user that something failed, with [message] or a generic text. */
    @JvmStatic
    @JvmOverloads
    fun showError(context: Context, @StringRes message: Int = R.string.error_unknown) {
        val appContext = context.applicationContext ?: context
        val show = Runnable { Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) show.run() else Handler(Looper.getMainLooper()).post(show)
    }

    /** Logs [e] and tells the user that the action failed. */
    @JvmStatic
    fun showException(context: Context, e: Throwable) {
        logException(e)
        if (e is ActivityNotFoundException) reportActivityNotFound(context) else showError(context)
    }

    /** Tells the user that no app can open this. */
    @JvmStatic
    fun reportActivityNotFound(context: Context) {
        showError(context, R.string.error_activity_not_found)
    }

    private fun log(priority: Int, message: String?, t: Throwable) {
        if (trees.isEmpty()) {
            Log.println(priority, TAG, (message?.let { "$it: " } ?: "") + t)
        } else {
            for (tree in trees) tree.log(priority, message, t)
        }
    }
}

/** Logs this exception; with a [context] the user is told as well. */
fun Throwable.logException(context: Context? = null) {
    if (context == null) Logger.logException(this) else Logger.showException(context, this)
}
