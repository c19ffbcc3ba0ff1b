/*
 * Draws a bitmap onto a canvas with a two-layer blurred shadow beneath it. drawShadow passes a
 * default blur filter, built once from the radius, and fixed alphas 30 and 61 to
 * drawBlurredShadow. That method changes two shared Paint objects, so both methods lock the
 * instance, and the nested lock is reentrant.
 */
package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint

class BlurShadowRenderer(private val radius: Int) {
    companion object

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * With radius 96 the blur radius is 1 pixel, and drawBlurredShadow shifts its second copy down
     * 2 pixels.
     */
    private val filter = BlurMaskFilter(radius * 0.010416667f, BlurMaskFilter.Blur.NORMAL)

    fun drawBlurredShadow(bitmap: Bitmap?, blurMaskFilter: BlurMaskFilter, ambientAlpha: Int, keyAlpha: Int, canvas: Canvas) {
        synchronized(this) {
            // Draws the blurred alpha twice, the second copy shifted down, then the bitmap on top
            val offset = IntArray(2)
            fillPaint.maskFilter = blurMaskFilter
            // extractAlpha fills offset with where the blurred mask must be drawn, because the
            // blur spreads past the bitmap's bounds.
            val extractedAlpha = bitmap!!.extractAlpha(fillPaint, offset)
            shadowPaint.alpha = ambientAlpha
            canvas.drawBitmap(extractedAlpha, offset[0].toFloat(), offset[1].toFloat(), shadowPaint)
            shadowPaint.alpha = keyAlpha
            canvas.drawBitmap(extractedAlpha, offset[0].toFloat(), offset[1] + radius * 0.020833334f, shadowPaint)
            shadowPaint.alpha = 255
            canvas.drawBitmap(bitmap, 0f, 0f, shadowPaint)
        }
    }

    fun drawShadow(bitmap: Bitmap?, canvas: Canvas) {
        synchronized(this) { drawBlurredShadow(bitmap, filter, 30, 61, canvas) }
    }
}
