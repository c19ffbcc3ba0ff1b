package weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * The launcher button's icon: [glyph] tinted [foreground] on a round [background].
 */
class NiagaraIcon(
    context: Context,
    private val glyph: Drawable,
    foreground: Int,
    background: Int
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = background }
    private val size = (context.resources.displayMetrics.density * 48).toInt()

    init {
        glyph.mutate().setTint(foreground)
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), minOf(b.width(), b.height()) / 2f, paint)
        // The glyph takes the middle half of the circle.
        val inset = minOf(b.width(), b.height()) / 4
        glyph.setBounds(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset)
        glyph.draw(canvas)
    }

    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        glyph.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        glyph.colorFilter = colorFilter
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
