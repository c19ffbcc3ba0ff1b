/*
 * Describes a listed entry by its label, its visibility and an icon that can be read cheaply
 * through getIcon or fetched by the blocking loadIcon.
 */
package weather

import android.graphics.drawable.Drawable

/**
 * Something the launcher lists: it has a label and an icon, which is loaded on demand.
 */
interface ItemSource {
    fun getLabel(): CharSequence

    /**
     * The icon once loaded, else null.
     */
    fun getIcon(): Drawable?

    fun isLoaded(): Boolean

    /**
     * Loads the icon; blocking, so not on the main thread.
     */
    fun loadIcon(): Drawable?

    val isHidden: Boolean
}
