// Stand-in for ModernAndroidPreferences (de.Maxr1998.modernpreferences), which is not served here:
// the base of a preference in a preference list, with the members the launcher calls.
package de.Maxr1998.modernpreferences

import android.content.SharedPreferences
import android.view.View

open class Preference(val key: String) {
    /** Shown as the row's title. */
    var title: CharSequence = ""

    /** Shown under the title; null shows none. */
    var summary: CharSequence? = null

    /** Where the preference keeps its value, once [attach] handed them over. */
    var preferences: SharedPreferences? = null
        private set

    /** Asked when the preference's row is clicked; returning true means the click was handled. */
    fun interface OnClickListener {
        fun onClick(preference: Preference, view: View?): Boolean
    }

    var clickListener: OnClickListener? = null

    fun onClick(listener: OnClickListener) {
        clickListener = listener
    }

    /** The row shown in [view] was clicked. */
    open fun performClick(view: View?): Boolean = clickListener?.onClick(this, view) ?: false

    /** Keeps the value in [preferences] from now on and takes the value stored there. */
    open fun attach(preferences: SharedPreferences) {
        this.preferences = preferences
    }

    /** Set by the list that shows this preference; redraws its row. */
    var rebindListener: ((Preference) -> Unit)? = null

    /** Asks the list to bind this preference's row again, after its state changed. */
    fun requestRebind() {
        rebindListener?.invoke(this)
    }
}
