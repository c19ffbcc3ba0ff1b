// Stand-in for ModernAndroidPreferences (de.Maxr1998.modernpreferences), which is not served here:
// a preference that is on or off (the base of its switch and checkbox preferences).
package de.Maxr1998.modernpreferences.preferences

import android.view.View
import de.Maxr1998.modernpreferences.Preference

open class TwoStatePreference(key: String) : Preference(key) {
    /** Asked before the state changes; returning false keeps the old state. */
    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(preference: TwoStatePreference, view: View?, checked: Boolean): Boolean
    }

    var checked: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                requestRebind()
            }
        }

    var checkedChangeListener: OnCheckedChangeListener? = null

    fun onCheckedChange(listener: OnCheckedChangeListener) {
        checkedChangeListener = listener
    }

    /** The user flipped the switch shown in [view]: the listener decides whether it sticks. */
    fun toggle(view: View?) {
        val requested = !checked
        if (checkedChangeListener?.onCheckedChanged(this, view, requested) != false) {
            checked = requested
        }
    }
}
