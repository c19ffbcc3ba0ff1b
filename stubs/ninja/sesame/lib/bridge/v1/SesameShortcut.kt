// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1), which is not served here:
// a shortcut as the Sesame app reports it.
package ninja.sesame.lib.bridge.v1

import android.net.Uri

class SesameShortcut(
    val id: String?,
    /** "appComponent", "quickSearch", "tempDeepLink", "suggestion" and the like. */
    val type: String,
    val packageName: String?,
    /** A flattened ComponentName, or null. */
    val componentName: String?,
    val plainLabel: String,
    val iconUri: Uri?,
    val actions: Array<ShortcutAction>
)
