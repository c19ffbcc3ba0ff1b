// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1), which is not served here.
// The Sesame app is not installed on this machine, so there is no bridge service to bind: the
// integration stays off, no connection is ever reported and every query finds nothing.
package ninja.sesame.lib.bridge.v1

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo

object SesameFrontend {
    /** The package of the Sesame app that the bridge talks to. */
    const val SESAME_PACKAGE = "ninja.sesame.app.edge"

    /** Extra that carries the package asking Sesame to run an intent. */
    const val EXTRA_AUTH_PACKAGE = "ninja.sesame.lib.bridge.v1.extra.AUTH_PACKAGE"

    private var listener: SesameInitOnComplete? = null

    /**
     * Starts connecting to the Sesame app. Without the app there is nothing to bind, so the
     * listener is kept (for [disconnect]) but never told of a connection.
     */
    fun init(context: Context, listener: SesameInitOnComplete) {
        this.listener = listener
    }

    fun disconnect(context: Context) {
        val current = listener ?: return
        listener = null
        current.onDisconnect()
    }

    /** The integration is on only when the Sesame app has granted it; it never has here. */
    fun getIntegrationState(context: Context): Boolean = false

    /** Asks the Sesame app to change the integration; without the app the change fails. */
    fun setIntegrationState(context: Context, enable: Boolean, onResult: (Boolean) -> Unit) {
        onResult(false)
    }

    fun getRecentApps(limit: Int): List<SesameShortcut> = emptyList()

    fun getRecentAppShortcuts(packageName: String?, allowTemporary: Boolean, limit: Int): List<SesameShortcut> =
        emptyList()

    fun getRecentComponentShortcuts(component: ComponentName?, allowTemporary: Boolean, limit: Int): List<SesameShortcut> =
        emptyList()

    fun getShortcutInfo(context: Context, shortcut: SesameShortcut): ShortcutInfo? = null

    /** Runs the actions through the Sesame app; without the app nothing runs. */
    fun runAction(context: Context, actions: List<ShortcutAction>): Boolean = false

    /** Marks the intent as sent by this app, as the Sesame app expects of callers. */
    fun addPackageAuth(context: Context, intent: Intent) {
        intent.putExtra(EXTRA_AUTH_PACKAGE, context.packageName)
    }

    /**
     * Searches the Sesame index. There is no index without the app, so the results are empty;
     * a listener is told of them at once.
     */
    fun search(query: String, offset: Int, limit: Int, allowTemporary: Boolean,
               listener: SuggestOnComplete?, suggestionLimit: Int): SearchResults {
        val results = SearchResults(query, emptyList())
        listener?.onComplete(results)
        return results
    }

    /** The Sesame settings screen for one app; there is none without the Sesame app. */
    fun createAppConfigIntent(packageName: String): Intent? = null
}
