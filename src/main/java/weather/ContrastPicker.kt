/*
 * Compares the contrast of white and of black against the background with its alpha forced to
 * opaque; because the comparison is greater-or-equal, a tie goes to white.
 */
package weather

import android.graphics.Color
import androidx.core.graphics.ColorUtils

/**
 * Picks the text color, white or black, that reads best on [background].
 */
class ContrastPicker(private val background: Int) {
    fun pick(): Int {
        val opaque = ColorUtils.setAlphaComponent(background, 255)
        return if (ColorUtils.calculateContrast(Color.WHITE, opaque) >= ColorUtils.calculateContrast(Color.BLACK, opaque)) {
            Color.WHITE
        } else {
            Color.BLACK
        }
    }
}
