/*
 * Describes a button for the home screen: whether it is available and pinned, its label, and its
 * preview and icon drawables.
 */
package weather

import android.graphics.drawable.Drawable

/**
 * A button that can be placed on the home screen.
 */
interface ButtonEntry {
    val isAvailable: Boolean
    val isPinned: Boolean
    val label: String
    val preview: Drawable
    val icon: Drawable
}
