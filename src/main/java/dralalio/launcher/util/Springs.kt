/*
 * Joins several spring animations into one completion callback by counting their end events.
 */
package dralalio.launcher.util

import androidx.dynamicanimation.animation.DynamicAnimation

/** Groups of spring animations that run together. */
object Springs {
    /**
     * Calls [onEnd] once, when every one of [animations] has ended after this call; its argument
     * tells whether any of them was cancelled. The animations themselves are started by the
     * caller (e.g. with animateToFinalPosition).
     */
    fun startAll(onEnd: (cancelled: Boolean) -> Unit, vararg animations: DynamicAnimation<*>) {
        // Counts down once per end event. With three animations, onEnd runs on the third end; with
        // none, it never runs.
        var remaining = animations.size
        var cancelled = false
        for (animation in animations) {
            animation.addEndListener(object : DynamicAnimation.OnAnimationEndListener {
                override fun onAnimationEnd(anim: DynamicAnimation<*>, canceled: Boolean, value: Float, velocity: Float) {
                    // Each listener removes itself, so a later run of the same animation does not
                    // count down again.
                    anim.removeEndListener(this)
                    cancelled = cancelled || canceled
                    remaining--
                    if (remaining == 0) onEnd(cancelled)
                }
            })
        }
    }
}
