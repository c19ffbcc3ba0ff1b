/*
 * Wraps a drawable, paints an optional background rectangle, and draws the wrapped drawable inset
 * to a fraction of the bounds. The wrapped drawable is mutated before it is tinted, so the tint
 * does not spread to other drawables that share its state. Alpha and the color filter go to both
 * the paint and the wrapped drawable.
 */
package weather

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Draws [drawable] at [scale] of the bounds, centred. With a [background] color the whole bounds
 * are filled with it first, and a [foreground] color tints the drawable.
 */
class ScaledDrawable private constructor(
    drawable: Drawable?,
    foreground: Int?,
    private val background: Int?,
    private val scale: Float
) : Drawable() {
    private val drawable = drawable?.mutate()?.apply { if (foreground != null) setTint(foreground) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { if (background != null) color = background }

    constructor(drawable: Drawable?, scale: Float) : this(drawable, null, null, scale)

    /**
     * Takes non-null colors. The casts pick the private constructor instead of calling this one
     * again.
     */
    constructor(drawable: Drawable?, foreground: Int, background: Int, scale: Float) :
        this(drawable, foreground as Int?, background as Int?, scale)

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (background != null) {
            canvas.drawRect(b, paint)
        }
        val d = drawable ?: return
        // Bounds 100 wide at scale 0.6 give an inset of 20 on each side, which leaves a centred
        // drawable 60 wide.
        val insetX = ((b.width() - b.width() * scale) / 2f).toInt()
        val insetY = ((b.height() - b.height() * scale) / 2f).toInt()
        d.setBounds(b.left + insetX, b.top + insetY, b.right - insetX, b.bottom - insetY)
        d.draw(canvas)
    }

    /**
     * -1 is the Drawable convention for "no intrinsic size" and is used when there is nothing to
     * wrap.
     */
    override fun getIntrinsicWidth(): Int = drawable?.intrinsicWidth ?: -1

    override fun getIntrinsicHeight(): Int = drawable?.intrinsicHeight ?: -1

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        drawable?.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        drawable?.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
