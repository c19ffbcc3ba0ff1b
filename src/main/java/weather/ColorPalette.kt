/*
 * Derives text colours for one background colour and recolours dots. Each lazy property runs
 * readableOn once, on first read, trying white before black. The companion's dotColor rewrites a
 * colour's HSL channels from a ColorIndexer.Index.
 */
package weather

import android.graphics.Color
import androidx.core.graphics.ColorUtils

/**
 * Text colours that read well on [color]: white or black with the least alpha that keeps the
 * contrast at 3:1 for titles and 4.5:1 for body text.
 */
class ColorPalette(private val color: Int) {

    val titleTextColor: Int by lazy { readableOn(MIN_CONTRAST_TITLE_TEXT) }

    val bodyTextColor: Int by lazy { readableOn(MIN_CONTRAST_BODY_TEXT) }

    private fun readableOn(minContrast: Float): Int {
        // Contrast is only defined against an opaque background.
        val background = ColorUtils.setAlphaComponent(color, 255)
        // calculateMinimumAlpha returns -1 when even opaque white misses the ratio: on a black
        // background white passes at some alpha, while on a white one it fails and black is tried.
        val lightAlpha = ColorUtils.calculateMinimumAlpha(Color.WHITE, background, minContrast)
        if (lightAlpha != -1) {
            return ColorUtils.setAlphaComponent(Color.WHITE, lightAlpha)
        }
        val darkAlpha = ColorUtils.calculateMinimumAlpha(Color.BLACK, background, minContrast)
        // Transparent comes back only when neither white nor black reaches the ratio.
        return if (darkAlpha != -1) ColorUtils.setAlphaComponent(Color.BLACK, darkAlpha) else Color.TRANSPARENT
    }

    companion object {
        private const val MIN_CONTRAST_TITLE_TEXT = 3.0f
        private const val MIN_CONTRAST_BODY_TEXT = 4.5f

        /** [color] with the saturation and lightness the index fixes, and full alpha. */
        fun dotColor(index: ColorIndexer.Index, color: Int): Int {
            val hsl = FloatArray(3)
            ColorUtils.colorToHSL(color, hsl)
            if (index.saturation != -1) hsl[1] = index.saturation / 100f
            if (index.lightness != -1) hsl[2] = index.lightness / 100f
            return ColorUtils.HSLToColor(hsl)
        }
    }
}
