/*
 * Pairs a bitmap's PNG bytes with its image hash; the hash is 0 when encoding returns null.
 */
package dralalio.launcher.icon

import android.graphics.Bitmap
import weather.ImageHasher

class IconFingerprint(bitmap: Bitmap) {
    val bytes = IconManager.encodePng(bitmap)
    val hash = if (bytes == null) 0 else
        ImageHasher.hash(bitmap)
}
