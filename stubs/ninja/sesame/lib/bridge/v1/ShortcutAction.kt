// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1), which is not served here:
// one action of a Sesame shortcut, the intent it starts and the category it belongs to.
package ninja.sesame.lib.bridge.v1

import android.content.Intent

class ShortcutAction(
    /** "open", "call", "sms", "email" and the like. */
    val category: String,
    val label: String?,
    val intent: Intent
)
