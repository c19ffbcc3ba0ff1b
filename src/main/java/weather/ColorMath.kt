package weather

import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/** Color arithmetic. */
object ColorMath {

    /** [color] with its alpha replaced by [alpha], a fraction from 0 (clear) to 1 (opaque). */
    @ColorInt
    fun withAlpha(@ColorInt color: Int, alpha: Float): Int =
        ColorUtils.setAlphaComponent(color, (alpha.coerceIn(0f, 1f) * 255 + 0.5f).toInt())
}
