/*
 * Coroutine and setup helpers for AndroidX dynamic animations and for view layout. Both await
 * functions follow one pattern: they return at once when nothing is pending. Otherwise they
 * register a one-shot listener that removes itself before resuming, and unregister it if the
 * coroutine is cancelled first.
 */
package weather

import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Sets the spring's stiffness and damping, keeping its final position (0 for a new spring).
 */
fun SpringAnimation.configureSpring(
    stiffness: Float,
    dampingRatio: Float = SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY
) {
    // The existing SpringForce object is changed in place rather than replaced, so anything else
    // holding that force sees the new values too.
    spring = (spring ?: SpringForce(0f)).setStiffness(stiffness).setDampingRatio(dampingRatio)
}

/**
 * Suspends until the animation ends or is cancelled; returns at once when it is not running.
 * Cancelling the coroutine cancels the animation.
 */
suspend fun DynamicAnimation<*>.awaitEnd() {
    if (!isRunning) {
        return
    }
    suspendCancellableCoroutine<Unit> { cont ->
        val listener = object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(animation: DynamicAnimation<*>?, canceled: Boolean, value: Float, velocity: Float) {
                // Removing the listener first keeps a later run of the same animation from calling
                // this finished continuation. The isActive check skips a continuation that was
                // already cancelled.
                removeEndListener(this)
                if (cont.isActive) {
                    cont.resume(Unit)
                }
            }
        }
        addEndListener(listener)
        cont.invokeOnCancellation {
            removeEndListener(listener)
            // The listener is removed before cancel, so the end callback that cancel fires does
            // not reach it.
            cancel()
        }
    }
}

/**
 * Suspends until the view has been laid out; returns at once when it already is and no new
 * layout is pending.
 */
suspend fun View.awaitLayout() {
    // A view that was laid out but has a layout requested still waits, so callers read sizes from
    // the coming layout, not the old one.
    if (isLaidOut && !isLayoutRequested) {
        return
    }
    suspendCancellableCoroutine<Unit> { cont ->
        val listener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // The listener removes itself, so only the first layout after registering resumes
                // the coroutine.
                v.removeOnLayoutChangeListener(this)
                if (cont.isActive) {
                    cont.resume(Unit)
                }
            }
        }
        addOnLayoutChangeListener(listener)
        cont.invokeOnCancellation { removeOnLayoutChangeListener(listener) }
    }
}
