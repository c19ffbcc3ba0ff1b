/*
 * Renders any drawable into a fresh square bitmap of iconSize pixels and wraps it as a
 * BitmapDrawable. The shape is the cached icon path, scaled up from its 100 by 100 box. Adaptive
 * icons are clipped to the shape, and other drawables may get a white shape behind them. The one
 * Paint is reused by every call.
 */
package dralalio.launcher.icon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import weather.UserProfiles

/**
 * Draws icons in the current icon shape ([IconManager.cachedShapePath], in a 100 by 100 box) at
 * the icon size.
 */
class ShapeRenderer(
    private val context: Context,
    private val iconManager: IconManager,
    private val userProfiles: UserProfiles,
    private val iconDensity: Int,
    private val iconSize: Int,
) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * An adaptive icon fills the shape with its layers. Any other drawable is put on a white
     * shape at 70 % of its size when [reshape] is true, and is otherwise only drawn at the icon
     * size. A null drawable gives null.
     */
    fun render(drawable: Drawable?, reshape: Boolean): Drawable? {
        if (drawable == null) return null
        val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A copy of the cached path is scaled, so the cached path itself stays in the 100 box; for
        // iconSize 192 the scale is 1.92.
        val shape = Path(IconManager.cachedShapePath()).apply {
            transform(Matrix().apply { setScale(iconSize / 100f, iconSize / 100f) })
        }
        when {
            drawable is AdaptiveIconDrawable -> {
                canvas.clipPath(shape)
                // The layers are 1.5 times the visible icon: a third of their size lies outside.
                val inset = iconSize / 4
                // For iconSize 192 the inset is 48, so each layer spans 288 pixels and its outer
                // sixth on every side is clipped away.
                for (layer in listOf(drawable.background, drawable.foreground)) {
                    layer ?: continue
                    layer.setBounds(-inset, -inset, iconSize + inset, iconSize + inset)
                    layer.draw(canvas)
                }
            }
            reshape -> {
                paint.color = Color.WHITE
                canvas.drawPath(shape, paint)
                // At 15 % per side the drawable fills about 70 %: for 192 the inset is 28, cut
                // down from 28.8, which leaves 136 pixels.
                val inset = (iconSize * 0.15f).toInt()
                drawable.setBounds(inset, inset, iconSize - inset, iconSize - inset)
                drawable.draw(canvas)
            }
            else -> {
                drawable.setBounds(0, 0, iconSize, iconSize)
                drawable.draw(canvas)
            }
        }
        return BitmapDrawable(context.resources, bitmap)
    }
}
