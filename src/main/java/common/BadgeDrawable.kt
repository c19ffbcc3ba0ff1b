/*
 * Draws a badge by filling a circle inscribed in the bounds, then drawing the icon in a centred
 * square. The icon is tinted with a SRC_IN filter. It is mutated first so the tint does not reach
 * other users of the same drawable state. Alpha changes scale both the circle and the icon, while
 * a colour filter set from outside reaches only the circle.
 */
package common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

/**
 * A round badge: a disc of [backgroundColor] with [icon] tinted in [iconColor] in its middle,
 * [iconScale] times the badge's size.
 */
class BadgeDrawable(
    context: Context,
    icon: Drawable,
    private val backgroundColor: Int = 0,
    iconColor: Int,
    private val iconScale: Float = 0.5f
) : Drawable() {

    private val icon: Drawable = icon.mutate().also {
        it.colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
    }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }
    /**
     * The intrinsic size is 48 dp in pixels; at density 2.0 that is 96.
     */
    private val size = (48 * context.resources.displayMetrics.density).toInt()

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val radius = minOf(bounds.width(), bounds.height()) / 2f
        // A transparent background leaves only the icon.
        if (backgroundPaint.alpha != 0) {
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, backgroundPaint)
        }
        // half is half the side of the icon square. With 96-px bounds and iconScale 0.5, the
        // radius is 48, half is 24 and the icon spans 48 px.
        val half = (radius * iconScale).toInt()
        val cx = bounds.centerX()
        val cy = bounds.centerY()
        icon.setBounds(cx - half, cy - half, cx + half, cy + half)
        icon.draw(canvas)
    }

    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    override fun setAlpha(alpha: Int) {
        // Scales the background colour's own alpha rather than replacing it. A background with
        // alpha 128 stays at 128 under alpha 255 and drops to 64 under alpha 128. The default
        // background 0 stays fully transparent, so no circle is drawn.
        backgroundPaint.alpha = Color.alpha(backgroundColor) * alpha / 255
        icon.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        backgroundPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
