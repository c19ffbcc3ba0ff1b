/*
 * Supplies FloatPropertyCompat adapters, so spring animations can drive view properties through a
 * getter and setter pair.
 */
package dralalio.launcher.util

import android.view.View
import androidx.dynamicanimation.animation.FloatPropertyCompat

/**
 * View properties for dynamic (spring) animations that DynamicAnimation does not offer.
 */
object ViewAnimations {

    /** The view's elevation, in pixels. */
    val elevation = object : FloatPropertyCompat<View>("elevation") {
        // Read when a spring starts without an explicit start value, so it begins from the current
        // elevation.
        override fun getValue(view: View): Float = view.elevation

        override fun setValue(view: View, value: Float) {
            view.elevation = value
        }
    }
}
