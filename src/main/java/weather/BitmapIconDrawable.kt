/*
 * Draws a bitmap stretched into its bounds, shrunk around the centre when scale is below 1. One
 * shared paint carries alpha and the colour filter, and setIsVisibleInMenu works through setAlpha.
 */
package weather

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * Draws a bitmap icon filtered to its bounds. With a [scale] below 1 the bitmap is drawn smaller,
 * centred in the bounds, leaving a transparent margin around it.
 */
class BitmapIconDrawable(private val bitmap: Bitmap, private val scale: Float = 1f) : Drawable() {
    /**
     * Bitmap filtering smooths the image when it is drawn into a rect of a different size.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Reused on every draw, so drawing allocates nothing.
     */
    private val target = Rect()

    fun bitmap(): Bitmap = bitmap

    override fun draw(canvas: Canvas) {
        val b = bounds
        // With bounds 100 wide and scale 0.8, insetX is (100 - 80) / 2 = 10, so the bitmap fills
        // 10 to 90. A scale above 1 gives a negative inset and draws past the bounds.
        val insetX = ((b.width() - b.width() * scale) / 2f).toInt()
        val insetY = ((b.height() - b.height() * scale) / 2f).toInt()
        target.set(b.left + insetX, b.top + insetY, b.right - insetX, b.bottom - insetY)
        canvas.drawBitmap(bitmap, null, target, paint)
    }

    /**
     * The intrinsic size is the bitmap's own size; scale does not affect it.
     */
    override fun getIntrinsicWidth(): Int = bitmap.width

    override fun getIntrinsicHeight(): Int = bitmap.height

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun getAlpha(): Int = paint.alpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported translucent whatever pixels the bitmap holds.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * An app that is left out of the app menu has its icon drawn half transparent.
     */
    fun setIsVisibleInMenu(visible: Boolean) {
        // 255 is fully opaque and 128 is about half.
        setAlpha(if (visible) 255 else 128)
    }
}
