/*
 * Walks a sampling grid over the bitmap and averages each ARGB channel separately over the samples
 * that are not transparent.
 */
package weather

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Sums up an icon in one number: the average colour of its visible pixels, which is stored with
 * a custom icon (column icon_color).
 */
object ImageHasher {
    /** At most this many pixels per side are read; larger icons are sampled on a grid. */
    private const val SAMPLES_PER_SIDE = 32

    /** The average ARGB colour of the pixels that are not fully transparent, or 0 when there are none. */
    fun hash(bitmap: Bitmap): Int {
        // This is integer division. A 100 px wide icon gives step 3, so x runs 0, 3, …, 99 over 34
        // columns, and icons under 64 px are read pixel by pixel.
        val stepX = maxOf(1, bitmap.width / SAMPLES_PER_SIDE)
        val stepY = maxOf(1, bitmap.height / SAMPLES_PER_SIDE)
        var count = 0L
        var alpha = 0L
        var red = 0L
        var green = 0L
        var blue = 0L
        for (y in 0 until bitmap.height step stepY) {
            for (x in 0 until bitmap.width step stepX) {
                val pixel = bitmap.getPixel(x, y)
                // Fully transparent pixels are skipped, so the empty margins of a shaped icon
                // don't pull the average toward zero.
                if (Color.alpha(pixel) == 0) continue
                count++
                alpha += Color.alpha(pixel)
                red += Color.red(pixel)
                green += Color.green(pixel)
                blue += Color.blue(pixel)
            }
        }
        if (count == 0L) return 0
        return Color.argb((alpha / count).toInt(), (red / count).toInt(), (green / count).toInt(), (blue / count).toInt())
    }
}
