/*
 * Subclasses supply only fraction. The drawable paints one anti-aliased circle with a single Paint
 * and reports 48 dp as its intrinsic size. Alpha and colour filter changes go into that Paint
 * before the drawable invalidates itself.
 */
package weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * An icon drawn as a dot of [color] in the middle of its bounds; [fraction] is the dot's radius as
 * a part of the bounds' shorter side.
 */
abstract class DotDrawable(context: Context, color: Int) : Drawable() {
    abstract val fraction: Float

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private val size = (context.resources.displayMetrics.density * 48).toInt()

    override fun draw(canvas: Canvas) {
        val b = bounds
        // With 48 by 48 bounds and a fraction of 0.25, the radius is 12, so the dot spans half the
        // shorter side.
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), minOf(b.width(), b.height()) * fraction, paint)
    }

    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Translucent, because everything outside the circle stays clear.
     */
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
