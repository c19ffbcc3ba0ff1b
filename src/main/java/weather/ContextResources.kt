/*
 * Theme-aware wrappers over ContextCompat; getDrawable turns a null result for an unknown id into
 * an IllegalArgumentException, so callers always get a non-null Drawable.
 */
package weather

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * Reads colors and drawables from resources with the context's theme.
 */
object ContextResources {
    fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

    fun getDrawable(context: Context, @DrawableRes id: Int): Drawable =
        ContextCompat.getDrawable(context, id) ?: throw IllegalArgumentException("No drawable $id")
}
