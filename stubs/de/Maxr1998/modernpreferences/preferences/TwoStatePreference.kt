// Stand-in for ModernAndroidPreferences (de.Maxr1998.modernpreferences), which is not served here:
// a preference that is on or off (the base of its switch and checkbox preferences).
package de.Maxr1998.modernpreferences.preferences

import android.content.SharedPreferences
import android.view.View
import de.Maxr1998.modernpreferences.Preference

open class TwoStatePreference(key: String) : Preference(key) {
    /** Asked before the state changes; returning false keeps the old state. */
    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(preference: TwoStatePreference, view: View?, checked: Boolean): Boolean
    }

    /** The state while nothing is stored under [key]. */
    var defaultValue: Boolean = false

    /** Whether the state is stored under [key] in the attached preferences. */
    var persistent: Boolean = true

    private var state = false

    /** The state; a change is stored when [persistent]. */
    var checked: Boolean
        get() = state
        set(value) {
            if (state != value) {
                state = value
                if (persistent) preferences?.edit()?.putBoolean(key, value)?.apply()
                requestRebind()
            }
        }

    var checkedChangeListener: OnCheckedChangeListener? = null

    fun onCheckedChange(listener: OnCheckedChangeListener) {
        checkedChangeListener = listener
    }

    override fun attach(preferences: SharedPreferences) {
        super.attach(preferences)
        if (persistent) {
            state = preferences.getBoolean(key, defaultValue)
            requestRebind()
        }
    }

    /** A click on the row flips the switch. */
    override fun performClick(view: View?): Boolean {
        toggle(view)
        return true
    }

    /** The user flipped the switch shown in [view]: the listener decides whether it sticks. */
    fun toggle(view: View?) {
        val requested = !checked
        if (checkedChangeListener?.onCheckedChanged(this, view, requested) != false) {
            checked = requested
        }
    }
}
