/*
 * Draws a one-letter avatar. On each draw it fits the largest circle into the current bounds and
 * sizes the upper-cased letter to the circle's radius, so the glyph scales with whatever bounds
 * the drawable is given. Alpha and colour filter are applied to both paints alike.
 */
package weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * An icon made of one letter, [letterIcon] in [letterColor], centred on a circle of
 * [circleColor]. Its intrinsic size is 48dp.
 */
class LetterIconDrawable(
    context: Context,
    letterIcon: Char,
    letterColor: Int,
    circleColor: Int
) : Drawable() {
    /**
     * This is 48dp in pixels, truncated; at density 2.75 it is 132.
     */
    private val size = (48 * context.resources.displayMetrics.density).toInt()
    private val letter = letterIcon.uppercaseChar().toString()
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = circleColor }
    private val letterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = letterColor
        textAlign = Paint.Align.CENTER
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // For bounds 100 by 60 the radius is 30, the circle sits in the middle, and the text size
        // becomes 30.
        val radius = minOf(b.width(), b.height()) / 2f
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, circlePaint)
        letterPaint.textSize = radius
        // Centres the glyph vertically: the baseline sits half the text height below the centre.
        val baseline = b.exactCenterY() - (letterPaint.descent() + letterPaint.ascent()) / 2f
        canvas.drawText(letter, b.exactCenterX(), baseline, letterPaint)
    }

    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    override fun setAlpha(alpha: Int) {
        circlePaint.alpha = alpha
        letterPaint.alpha = alpha
        // Redraws so the new alpha shows without waiting for another invalidation.
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        circlePaint.colorFilter = colorFilter
        letterPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
