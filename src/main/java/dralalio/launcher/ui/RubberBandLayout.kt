/*
 * Shifts its children vertically on the canvas to give a rubber-band overscroll, driven by one
 * overscroll value. A RecyclerView given the factory from createEdgeEffectFactory passes fling
 * velocities at its top and bottom edges to animateOverscroll, while setOverscroll moves the value
 * directly by drag deltas. Both springs animate overscroll back to 0 through overscrollProperty,
 * which invalidates on every step. drawChild reads the value at draw time and eases it, so the
 * visible shift grows more slowly than the value itself.
 */
package dralalio.launcher.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.EdgeEffect
import android.widget.FrameLayout

import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.EdgeEffectFactory

import dralalio.launcher.R

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sign

import weather.getDimen
import weather.setupSpring

open class RubberBandLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Bounds the clamp in setOverscroll and is the divisor for the easing in drawChild.
     */
    private val maxOverscroll = context.getDimen(R.dimen.scrollbar_max_overscroll)
    private val overscrollSpring = SpringAnimation(this, overscrollProperty, 0f).apply {
        setupSpring(525f, 0.75f, 0f)
    }
    private val returnToHomeSpring = SpringAnimation(this, overscrollProperty, 0f).apply {
        setupSpring(200f, 0.75f, 0f)
    }

    var overscroll = 0f

    fun returnToHome() {
        // Starts from a negative offset, so content is drawn shifted up, then springs down to rest
        // at 0 with no initial velocity.
        overscroll = -context.getDimen(R.dimen.material72)
        returnToHomeSpring.setStartVelocity(0f)
            .setStartValue(overscroll)
            .start()
        invalidate()
    }

    fun animateOverscroll(scroll: Float) {
        // With no velocity and no offset the spring would have nothing to animate, so it is not
        // started.
        if (scroll != 0f || overscroll != 0f) {
            overscrollSpring.setStartVelocity(scroll).setStartValue(overscroll).start()
        }
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean = when {
        overscroll != 0f -> {
            val saved = canvas.save()
            // Eased translation factor, held constant once the overscroll passes the maximum
            val progress = (abs(overscroll) / maxOverscroll).let { if (it > 1) 0.19999999f else (1.25f * it - it.pow(1.25f)) * 0.8f }
            // Example: at half the maximum the ratio is 0.5, giving (0.625 - 0.420) * 0.8 ≈ 0.164,
            // so children move about 16.4% of maxOverscroll in the sign of overscroll; at a ratio
            // of 1 the formula gives 0.2, which the constant just under it holds for all larger
            // ratios.
            canvas.translate(0f, progress.times(maxOverscroll).times(sign(overscroll)))
            // Restoring to the saved count keeps this child's translation out of the drawing of
            // the next child.
            super.drawChild(canvas, child, drawingTime).also {
                canvas.restoreToCount(saved)
            }
        }
        else -> super.drawChild(canvas, child, drawingTime)
    }

    fun createEdgeEffectFactory(): EdgeEffectFactory = RubberBandEdgeEffectFactory()

    fun setOverscroll(difference: Int) {
        // Deltas are subtracted, so a difference of 30 from rest gives -30, then the result is
        // clamped to ±maxOverscroll.
        overscroll = (overscroll - difference).coerceAtLeast(-maxOverscroll).coerceAtMost(maxOverscroll)
        invalidate()
    }

    private inner class RubberBandEdgeEffectFactory : EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect = when (direction) {
            // The top edge keeps the fling's sign and the bottom edge flips it, so both edges
            // shift content away from the edge that was hit.
            DIRECTION_TOP -> RubberBandEdgeEffect(context, 1f)
            DIRECTION_BOTTOM -> RubberBandEdgeEffect(context, -1f)
            else -> super.createEdgeEffect(view, direction)
        }
    }

    private inner class RubberBandEdgeEffect(context: Context, private val direction: Float) : EdgeEffect(context) {
        /**
         * Pulls have no effect here, and draw returning false paints no glow and asks for no
         * further frame.
         */
        override fun onPull(deltaDistance: Float, displacement: Float) { /* doNothing */ }
        override fun draw(canvas: Canvas?): Boolean = false
        override fun onAbsorb(velocity: Int) {
            animateOverscroll(velocity * direction)
        }
    }

    companion object {
        private val overscrollProperty = object : FloatPropertyCompat<RubberBandLayout>("value") {
            override fun getValue(obj: RubberBandLayout): Float = obj.overscroll

            override fun setValue(obj: RubberBandLayout, value: Float) {
                obj.overscroll = value
                obj.invalidate()
            }
        }
    }
}
