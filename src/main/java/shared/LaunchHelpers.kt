/*
 * Small helpers for launching and placing UI: flagging an intent for a start outside an activity,
 * measuring a view on screen, and joining resource strings with a resource separator.
 */
package shared

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.View
import androidx.annotation.StringRes

/**
 * Flags for an activity started from the application context rather than from an activity,
 * which needs a task of its own.
 */
fun applyLaunchFlags(intent: Intent) {
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

/** This view's bounds in screen coordinates. */
val View.boundsOnScreen: Rect
    get() {
        val location = IntArray(2)
        getLocationOnScreen(location)
        // Right and bottom add the current size to the top-left corner, so a view not yet laid out
        // gives an empty rect.
        return Rect(location[0], location[1], location[0] + width, location[1] + height)
    }

/** The strings [parts] joined by the string [separator], e.g. "A · B". */
fun Context.concatStrings(@StringRes separator: Int, @StringRes vararg parts: Int): String =
    parts.joinToString(getString(separator)) { getString(it) }
