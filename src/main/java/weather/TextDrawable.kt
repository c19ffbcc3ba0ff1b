/*
 * Draws a filled circle with centred bold text, sized from the bounds it gets. The 40 dp intrinsic
 * size only gives layouts a default. Alpha and colour filter apply to both paints alike.
 */
package weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.ColorInt

/**
 * A round avatar showing [text] (e.g. initials) centred in [textColor] on a disc of
 * [backgroundColor].
 */
class TextDrawable(
    context: Context,
    private val text: String,
    @ColorInt textColor: Int,
    @ColorInt backgroundColor: Int,
) : Drawable() {

    /**
     * For example, 40 dp at density 3.0 gives 120 px for both the intrinsic width and height.
     */
    private val size = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 40f, context.resources.displayMetrics
    ).toInt()

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = backgroundColor
        style = Paint.Style.FILL
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // The disc fits the shorter side: bounds of 100 by 80 give radius 40 and text size 32.
        val radius = minOf(bounds.width(), bounds.height()) / 2f
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, backgroundPaint)
        textPaint.textSize = radius * 0.8f
        // Centres the text vertically on its ascent and descent.
        val baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f
        // ascent is negative and descent is positive, so ascent −30 and descent 8 put the baseline
        // 11 px below the centre.
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint)
    }

    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    override fun setAlpha(alpha: Int) {
        // Setting Paint.alpha replaces the alpha of the paint's colour, so a translucent
        // background or text colour loses its own alpha after this call.
        backgroundPaint.alpha = alpha
        textPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        backgroundPaint.colorFilter = colorFilter
        textPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent because the corners outside the disc stay transparent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
