/*
 * Returns a new interpolator on each call, so callers never share one instance.
 */
package dralalio.launcher.util

import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

/**
 * The interpolators of slide-in and slide-out animations.
 */
object Interpolators {
    fun decelerate(): Interpolator = DecelerateInterpolator()

    fun accelerate(): Interpolator = AccelerateInterpolator()
}
