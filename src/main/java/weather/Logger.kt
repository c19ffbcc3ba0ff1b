/*
 * Routes every exception through one private log call. When no tree is installed it writes a
 * single line with the exception's string form; otherwise each installed tree gets the exception
 * in turn. Calls that take a Context also show a short toast with the application context on the
 * main thread, choosing a not-found text for ActivityNotFoundException. The many other names, the
 * extensions and the type aliases all end in these few calls.
 */
package weather

import android.app.Activity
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

    /**
     * Copy-on-write, so a tree installed while another thread logs does not disturb that loop;
     * each loop sees the trees present when it began.
     */
    private val trees = CopyOnWriteArrayList<Tree>()

    /** Receives every logged exception. */
    abstract class Tree {
        abstract fun log(priority: Int, message: String?, t: Throwable)
    }

    /** Writes everything to logcat with the stack trace. */
    open class DebugTree : Tree() {
        override fun log(priority: Int, message: String?, t: Throwable) {
            // With message "x" the output is x, a newline, then the stack trace; with no message
            // it is only the trace.
            Log.println(priority, TAG, (message?.let { "$it\n" } ?: "") + Log.getStackTraceString(t))
        }
    }

    @JvmStatic
    fun install(tree: Tree) {
        // Nothing checks for repeats, so a tree installed twice receives every exception twice.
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
        // Off the main thread the toast is posted to the main looper and appears later; on the
        // main thread it shows before this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) show.run() else Handler(Looper.getMainLooper()).post(show)
    }

    /** Logs [e] and tells the user that the action failed. */
    @JvmStatic
    fun showException(context: Context, e: Throwable) {
        logException(e)
        // ActivityNotFoundException gets the not-found text and every other exception the generic
        // one; either way the exception is first logged at error level.
        if (e is ActivityNotFoundException) reportActivityNotFound(context) else showError(context)
    }

    /** Tells the user that no app can open this. */
    @JvmStatic
    fun reportActivityNotFound(context: Context) {
        showError(context, R.string.error_activity_not_found)
    }

    /*
     * The other names the callers use for the calls above.
     */

    val instance: Logger get() = this

    val errorReporter: Logger get() = this

    @JvmStatic
    @JvmOverloads
    fun logError(e: Throwable, message: String? = null) = logException(e, message)

    /**
     * Unlike the one-argument logError, this one also shows a toast.
     */
    fun logError(context: Context, e: Throwable) = showException(context, e)

    fun logException(context: Context, e: Throwable) = showException(context, e)

    /** Logs an exception; the same as [logException]. */
    fun e(e: Throwable, message: String?) = logException(e, message)

    fun log(e: Throwable) = logException(e)

    fun report(throwable: Throwable) = logException(throwable)

    fun report(throwable: Throwable, message: String) = logException(throwable, message)

    fun report(context: Context, throwable: Throwable) = showException(context, throwable)

    fun report(throwable: Throwable, context: Context) = showException(context, throwable)

    fun report(context: Context, @StringRes message: Int) = showError(context, message)

    fun reportException(e: Throwable) = logException(e)

    /** Logs [e]; no toast, as nothing the user did failed visibly. */
    fun showException(e: Throwable) = logException(e)

    fun reportError(e: Throwable) = logException(e)

    fun reportError(context: Context) = showError(context)

    fun reportError(context: Context, e: Throwable) = showException(context, e)

    fun error(context: Context, e: Throwable) = showException(context, e)

    fun showError(context: Context, e: Throwable) = showException(context, e)

    fun launchFailed(context: Context) = showError(context)

    fun showErrorToast(context: Context) = showError(context)

    fun showOpenError(context: Context) = showError(context)

    fun showLaunchError(context: Context) = showError(context)

    fun showNotSupported(context: Context) = showError(context)

    fun reportPinFailed(context: Context) = showError(context)

    fun reportShortcutStartFailure(context: Context) = showError(context)

    fun logLockScreenFailure(context: Context) = showError(context)

    /** An activity gives up and closes: the user is told that it failed. */
    fun logFinish(activity: Activity) = showError(activity)

    fun reportNotFound(context: Context) = reportActivityNotFound(context)

    fun showNotFound(context: Context) = reportActivityNotFound(context)

    fun showActivityNotFound(context: Context) = reportActivityNotFound(context)

    fun reportNoActivity(context: Context) = reportActivityNotFound(context)

    fun logActivityNotFound(context: Context) = reportActivityNotFound(context)

    private fun log(priority: Int, message: String?, t: Throwable) {
        if (trees.isEmpty()) {
            // With message "x" and an IllegalStateException("bad") this writes x:
            // java.lang.IllegalStateException: bad, without the stack trace.
            Log.println(priority, TAG, (message?.let { "$it: " } ?: "") + t)
        } else {
            // Once any tree is installed, nothing reaches the system log except what the trees
            // themselves write.
            for (tree in trees) tree.log(priority, message, t)
        }
    }
}

/** Logs this exception; with a [context] the user is told as well. */
fun Throwable.logException(context: Context? = null) {
    // With a context this goes through showException, so ActivityNotFoundException gets the
    // not-found toast.
    if (context == null) Logger.logException(this) else Logger.showException(context, this)
}

/** Other names under which callers reach [Logger]. */
typealias ErrorReporter = Logger
typealias ErrorHandler = Logger
typealias ErrorLog = Logger

fun Throwable.report(context: Context? = null) = logException(context)

fun Throwable.reportException(context: Context? = null) = logException(context)

fun Throwable.reportError(context: Context? = null) = logException(context)

/**
 * The JvmName keeps this apart on the JVM from the top-level logError below, since both would
 * otherwise be a static logError taking one Throwable.
 */
@JvmName("logErrorOf")
fun Throwable.logError() = logException()

fun reportError(e: Throwable) = Logger.logException(e)

fun logError(e: Throwable) = Logger.logException(e)
