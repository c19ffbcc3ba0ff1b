/*
 * Wraps a drawable and copies a context's layout direction onto it when attachContext is called.
 * Until then the wrapper keeps its default direction.
 */
package weather

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper

/**
 * Wraps an icon drawn on the wallpaper. Once attached to a context it follows that context's
 * layout direction, so mirrored icons face the right way.
 */
class ArtworkDrawable(drawable: Drawable) : DrawableWrapper(drawable) {
    fun attachContext(context: Context) {
        layoutDirection = context.resources.configuration.layoutDirection
    }
}
