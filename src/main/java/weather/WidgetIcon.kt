package weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * The icon that stands for a widget: [glyph] tinted with [foregroundColor], centred at half the
 * size on a round background of [backgroundColor]. Its intrinsic size is 48dp.
 */
class WidgetIcon(
    context: Context,
    glyph: Drawable,
    foregroundColor: Int,
    backgroundColor: Int
) : Drawable() {
    private val size = (48 * density(context)).toInt()
    /**
     * mutate() gives the glyph its own state before it is tinted, so the tint does not reach other
     * drawables that share the glyph's constant state.
     */
    private val glyph = glyph.mutate().apply { setTint(foregroundColor) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // The circle fits the shorter side: bounds of 96x64 give a radius of 32.
        val radius = minOf(b.width(), b.height()) / 2f
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, paint)
        // The glyph square spans half the circle's diameter: radius 32 gives an inset of 16, so
        // the glyph is 32x32 around the centre.
        val inset = (radius / 2).toInt()
        glyph.setBounds(b.centerX() - inset, b.centerY() - inset, b.centerX() + inset, b.centerY() + inset)
        glyph.draw(canvas)
    }

    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    /**
     * Alpha goes to both the circle's paint and the glyph, so the two fade together.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        glyph.alpha = alpha
        invalidateSelf()
    }

    /**
     * The filter is set on both the paint and the glyph, so the whole icon is filtered as one.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        glyph.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
