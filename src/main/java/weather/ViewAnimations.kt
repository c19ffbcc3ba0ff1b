/*
 * Bridges view animations to coroutines, and caches one spring per view property in a view tag.
 */
package weather

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewPropertyAnimator
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import dralalio.launcher.R
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Starts this animation and suspends until it ends or is cancelled. Cancelling the coroutine
 * cancels the animation.
 */
suspend fun ViewPropertyAnimator.awaitAnimation() {
    suspendCancellableCoroutine<Unit> { continuation ->
        setListener(object : AnimatorListenerAdapter() {
            // Cancelling fires onAnimationCancel and then onAnimationEnd, so done makes finish run
            // only once.
            private var done = false

            override fun onAnimationCancel(animation: Animator) {
                finish()
            }

            override fun onAnimationEnd(animation: Animator) {
                finish()
            }

            private fun finish() {
                if (done) return
                done = true
                // The listener is cleared because the view's ViewPropertyAnimator serves its later
                // animations too, which would otherwise call this finished listener.
                setListener(null)
                if (continuation.isActive) continuation.resume(Unit)
            }
        })
        // Cancelling the animation runs finish, which finds the continuation no longer active and
        // does not resume it.
        continuation.invokeOnCancellation { cancel() }
        // The listener is set before start, so an animation that ends at once still resumes the
        // coroutine.
        start()
    }
}

/**
 * The spring that animates [property] of this view. A view keeps one spring per property, so
 * asking again gives the same spring: it can be retargeted while running, or cancelled.
 */
fun View.createSpringAnimation(property: DynamicAnimation.ViewProperty): SpringAnimation {
    @Suppress("UNCHECKED_CAST")
    val springs = getTag(R.id.spring_animations) as? HashMap<DynamicAnimation.ViewProperty, SpringAnimation>
        ?: HashMap<DynamicAnimation.ViewProperty, SpringAnimation>().also { setTag(R.id.spring_animations, it) }
    // The map is created on first use and stored in the view's tag under one id. A new spring has
    // no bounce and medium stiffness but no final position, so the caller must give one before it
    // starts.
    return springs.getOrPut(property) {
        SpringAnimation(this, property).setSpring(
            SpringForce()
                .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY)
                .setStiffness(SpringForce.STIFFNESS_MEDIUM)
        )
    }
}
