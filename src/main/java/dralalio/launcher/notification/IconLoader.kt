/*
 * Loads an image from a content URI as a rounded-corner drawable, shrunk on decode toward 480
 * pixels on its longer side. decodeBounds reads only the size, loadDrawable turns that size into a
 * power-of-two sample size, then decodes the pixels from a fresh stream.
 */
package dralalio.launcher.notification

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri

import weather.StyleHelper

import dralalio.launcher.R

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import java.io.IOException

import kotlin.math.max

object IconLoader {

    private fun decodeBounds(uri: Uri, context: Context): BitmapFactory.Options? {
        context.contentResolver.openInputStream(uri)?.let { inputStream ->
            val options = BitmapFactory.Options()
            // With this flag decodeStream fills only outWidth and outHeight and allocates no
            // pixels.
            options.inJustDecodeBounds = true

            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            return options
        }
        return null
    }

    // Largest power of two not above the scale factor, at least 1
    private fun computeSampleSize(scaleFactor: Double): Int {
        val initialSize = Math.floor(scaleFactor)
        var roundedSize = Integer.highestOneBit(initialSize.toInt())
        return max(1, roundedSize)
    }

    @Throws(IOException::class)
    fun loadDrawable(uri: Uri, context: Context): Drawable? {
        val bounds = decodeBounds(uri, context)
        // Dimensions of -1 mean the image header could not be read, so null is returned.
        if (bounds != null && bounds.outWidth != -1 && bounds.outHeight != -1) {
            var originalSize = bounds.outHeight
            if (bounds.outWidth > bounds.outHeight) {
                originalSize = bounds.outWidth
            }

            val DESIRED_SIZE = 480
            var scaleFactor = 1.0
            if (originalSize > DESIRED_SIZE) {
                // For a 1200-pixel longer side this gives 2.5, so the sample size is 2 and the
                // bitmap decodes at 600 pixels.
                scaleFactor = originalSize.toDouble() / DESIRED_SIZE
            }

            val options = BitmapFactory.Options()
            options.inSampleSize = computeSampleSize(scaleFactor)
            // A second stream is opened because the first was read and closed for the bounds.
            context.contentResolver.openInputStream(uri)?.let { inputStream ->
                val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                inputStream.close()
                return RoundedBitmapDrawableFactory.create(context.resources, bitmap).apply {
                    cornerRadius =
                        StyleHelper.getDimensionPixels(context, R.dimen.corner_radius_small)
                }
            }
        }
        return null
    }
}
