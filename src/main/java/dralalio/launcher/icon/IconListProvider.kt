package dralalio.launcher.icon

import android.graphics.drawable.Drawable

/** Gives the rows of an icon list their drawables and takes the icon the user picks. */
interface IconListProvider {
    /** The drawable already loaded for this icon, or null. */
    fun getDrawable(index: Int): Drawable?

    /** Loads the drawable for this icon; null when it cannot be loaded. */
    suspend fun loadDrawable(index: Int): Drawable?

    /** The user picked [item] as the custom icon. */
    fun setCustomIcon(item: IconItem)
}
