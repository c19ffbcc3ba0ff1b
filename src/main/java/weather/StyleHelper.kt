/*
 * Wraps theme and resource lookups so that every TypedArray is recycled and every tinted drawable
 * is mutated first. The theme readers fall back to 0 or false when the attribute is unset.
 * setLocale changes both the process default and the given Resources.
 */
package weather

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.DimenRes
import androidx.core.graphics.drawable.DrawableCompat
import java.util.Locale

/** Theme attributes, dimensions, tints and the app's forced language. */
object StyleHelper {
    /** Switches [resources] (and the default locale) to [locale]. */
    @Suppress("DEPRECATION")
    fun setLocale(resources: Resources, locale: Locale) {
        // Locale.setDefault applies to the whole process, so formatting throughout the app follows
        // the new locale as well.
        Locale.setDefault(locale)
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    /** A mutable copy of [drawable] that takes tints on every API level. */
    fun wrap(drawable: Drawable): Drawable = DrawableCompat.wrap(drawable.mutate())

    /** Tints [drawable] with [color]; null stays null. */
    fun applyTint(drawable: Drawable?, color: Int) {
        // mutate gives this drawable its own state, so other drawables loaded from the same
        // resource keep their colour.
        drawable?.let { DrawableCompat.setTint(it.mutate(), color) }
    }

    /** Reads [attrs] from the theme of [context] in [block], then recycles the array. */
    fun obtainStyledAttributes(context: Context, attrs: IntArray, block: TypedArray.() -> Unit) {
        val array = context.obtainStyledAttributes(attrs)
        try {
            array.block()
        } finally {
            // The array is recycled in finally, so it is returned even when the block throws. It
            // must not be used after the block ends.
            array.recycle()
        }
    }

    fun getDimensionPixels(context: Context, @DimenRes res: Int): Float = context.resources.getDimension(res)

    /** The color that the theme attribute [attr] names; 0 when the theme does not set it. */
    fun getColor(context: Context, @AttrRes attr: Int): Int {
        var color = 0
        // Index 0 is the only attribute requested. The block returns Unit, so the colour comes out
        // through the captured var.
        obtainStyledAttributes(context, intArrayOf(attr)) { color = getColor(0, 0) }
        return color
    }

    /** The boolean that the theme attribute [attr] holds; false when the theme does not set it. */
    fun getBoolean(context: Context, @AttrRes attr: Int): Boolean {
        val value = TypedValue()
        // resolveRefs true follows references to the final value. A value of another type, such as
        // a colour, reads as false instead of its raw data.
        return context.theme.resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN && value.data != 0
    }
}
