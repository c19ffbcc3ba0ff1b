/*
 * Builds ActivityOptions bundles for starting activities: a reveal from a source view when one is
 * laid out, and a fade otherwise. It also offers short fade animations for views, built on one
 * shared duration helper and the decelerate interpolator.
 */
package dralalio.launcher.util

import android.app.ActivityOptions
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewPropertyAnimator

/**
 * Launch animations for activities started from the launcher, and the small view animations
 * that go with them.
 */
object ActivityOptionsHelper {
    /**
     * Options that open the new activity out of [view]: a clip reveal from its bounds, or a
     * scale-up before Android M. Null without a view, or when it is not laid out.
     */
    fun fromView(view: View?): Bundle? {
        // A view with zero width or height has not been measured yet, and a reveal from empty
        // bounds would show nothing; null lets the caller start the activity without options.
        if (view == null || view.width <= 0 || view.height <= 0) return null
        val options = if (FeatureFlags.isAtLeastM) {
            // The rectangle is in the view's own coordinates, so (0, 0, width, height) covers the
            // whole view: a 120x80 view reveals from exactly that 120x80 area.
            ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.width, view.height)
        } else {
            ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height)
        }
        return options.toBundle()
    }

    /** Options for a launch without a source view: the new activity fades in. */
    fun defaultBundle(context: Context): Bundle? {
        // The second resource is the exit animation of the activity left behind.
        return ActivityOptions.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()
    }

    /** Starts animating [view] with the given duration in milliseconds. */
    fun animateWithDuration(view: View, duration: Long): ViewPropertyAnimator {
        return view.animate().setDuration(duration)
    }

    /** Fades [view] in to full opacity. */
    fun fadeIn(view: View, duration: Long = 200L): ViewPropertyAnimator {
        // Only the end alpha is set; the caller sets the start value, e.g. 0 before fadeIn, or an
        // already opaque view shows no change.
        return animateWithDuration(view, duration).alpha(1f).setInterpolator(Interpolators.decelerate())
    }

    /** Fades [view] out to transparent. */
    fun fadeOut(view: View, duration: Long = 200L): ViewPropertyAnimator {
        return animateWithDuration(view, duration).alpha(0f).setInterpolator(Interpolators.decelerate())
    }
}
