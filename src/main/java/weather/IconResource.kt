/*
 * Holds just the id, so every load call asks ContextCompat again and may get null.
 */
package weather

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** A drawable resource, loaded when it is drawn. */
class IconResource(private val context: Context, val resId: Int) {
    fun load(): Drawable? = ContextCompat.getDrawable(context, resId)
}
