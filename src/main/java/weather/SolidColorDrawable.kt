/*
 * Abstract drawable that fills the canvas with one fixed color. Alpha and color filter cannot be
 * changed, and either setter throws UnsupportedOperationException.
 */
package weather

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

abstract class SolidColorDrawable(private val color: Int) : Drawable() {

    override fun draw(canvas: Canvas) {
        // drawColor fills the whole canvas clip and ignores the drawable's bounds.
        canvas.drawColor(this.color)
    }

    override fun getAlpha(): Int {
        return 255
    }

    override fun setAlpha(alpha: Int) {
        throw UnsupportedOperationException()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        throw UnsupportedOperationException()
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int {
        // Reports TRANSLUCENT whatever the color's alpha, while getAlpha always reports 255.
        return PixelFormat.TRANSLUCENT
    }
}
