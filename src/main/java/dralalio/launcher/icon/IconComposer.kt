/*
 * Builds a square launcher icon by stacking an optional background drawable, the given icon cut by
 * an optional mask bitmap, and an optional foreground drawable. The constructor reads density,
 * layer names and package from IconSpec once, loads each layer and works out a centred box scaled
 * by density. render reuses that state for every icon: renderWithMask draws the icon into its own
 * bitmap and clears the masked area, then the result is drawn between background and foreground.
 * When none of the three layers loads, render returns null.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import weather.BitmapIconDrawable
import androidx.core.content.res.ResourcesCompat

class IconComposer(private val spec: IconSpec, size: Int) {

    private val width: Int
    private val height: Int
    private val density: Float
    private var scaledWidth: Float
    private var scaledHeight: Float
    /**
     * Set only in init; for size 100 and density 0.8, scaledWidth is 80 and offsetX is (100 - 80)
     * / 2 = 10, so the icon spans 10 to 90.
     */
    private var offsetX: Float
    private var offsetY: Float
    private val resources: Resources
    private val backgroundDrawable: Drawable?
    private val foregroundDrawable: Drawable?
    private val maskBitmap: Bitmap?
    private val isEmpty: Boolean

    init {
        this.width = size
        this.height = size
        density = spec.getDensity()
        scaledWidth = size * this.density
        this.scaledHeight = this.density * size
        this.offsetX = (size - this.scaledWidth) / 2.0f
        this.offsetY = (size - this.scaledHeight) / 2.0f
        resources = spec.getResources()
        val backgroundName = spec.getBackgroundName()
        var background: Drawable? = null
        // A missing name and a lookup that throws NotFoundException both leave the layer null, and
        // a null layer is skipped at draw time.
        if (backgroundName != null) {
            background = loadDrawable(backgroundName)
        }
        if (background != null) {
            // Bounds are set once here and stay fixed, because render draws these drawables
            // without setting bounds again.
            background.setBounds(0, 0, size, size)
        } else {
            background = null
        }
        backgroundDrawable = background
        val foregroundName = spec.getForegroundName()
        var foreground: Drawable? = null
        if (foregroundName != null) {
            foreground = loadDrawable(foregroundName)
        }
        if (foreground != null) {
            foreground.setBounds(0, 0, size, size)
        } else {
            foreground = null
        }
        foregroundDrawable = foreground
        val maskName = spec.getMaskName()
        if (maskName != null) {
            var identifier = getResourceId(maskName)
            maskBitmap = BitmapFactory.decodeResource(resources, identifier)
        } else {
            maskBitmap = null
        }
        // Null layers count as not configured; with all three null, render returns at once without
        // allocating a bitmap.
        isEmpty = if (backgroundDrawable == null && maskBitmap == null && foregroundDrawable == null) {
            true
        } else {
            false
        }
    }

    private fun getResourceId(name: String): Int {
        // getIdentifier looks the name up as a drawable in the spec's package, not the launcher's
        // own, and yields 0 when there is no match.
        return resources.getIdentifier(name, "drawable", spec.getPackageName())
    }

    /**
     * Draws the icon into a separate bitmap so DST_OUT clears only icon pixels, leaving the
     * background on the main canvas untouched.
     */
    private fun renderWithMask(context: Context, drawable: Drawable, targetWidth: Int, targetHeight: Int): Drawable {
        val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas()
        canvas.setBitmap(bitmap)
        val left = offsetX
        drawable.setBounds(left.toInt(), offsetY.toInt(), (scaledWidth + left).toInt(), (scaledHeight + left).toInt())
        drawable.draw(canvas)
        if (maskBitmap != null) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // With DST_OUT, the icon is cleared where the mask is opaque and kept where it is
            // transparent.
            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_OUT))
            canvas.drawBitmap(
                Bitmap.createScaledBitmap(maskBitmap, targetWidth, targetHeight, false),
                0.0f,
                0.0f,
                paint
            )
        }
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * Returns null instead of throwing when the resource cannot be found.
     */
    private fun loadDrawable(name: String): Drawable? {
        var drawable: Drawable? = null
        try {
            drawable = ResourcesCompat.getDrawable(resources, getResourceId(name), null)
        } catch (e: Resources.NotFoundException) {
        }
        return drawable
    }

    /**
     * Returns null when no layer is configured or the output bitmap cannot be allocated; otherwise
     * returns a new bitmap-backed drawable.
     */
    fun render(context: Context, drawable: Drawable): Drawable? {
        if (isEmpty) {
            return null
        }
        val bitmap: Bitmap
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            return null
        }
        val canvas = Canvas()
        canvas.setBitmap(bitmap)
        // Draw order sets the z-order: background, then masked icon, then foreground on top.
        backgroundDrawable?.draw(canvas)
        val left = offsetX
        drawable.setBounds(left.toInt(), offsetY.toInt(), (scaledWidth + left).toInt(), (scaledHeight + left).toInt())
        val masked = renderWithMask(context, drawable, width, height)
        masked.setBounds(0, 0, width, height)
        masked.draw(canvas)
        foregroundDrawable?.draw(canvas)
        return BitmapIconDrawable(bitmap)
    }
}
