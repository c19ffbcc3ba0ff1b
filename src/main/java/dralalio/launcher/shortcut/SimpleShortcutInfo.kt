package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable
import weather.ShortcutDefaults

/**
 * SimpleShortcutInfo
 * A simple class to implement ShortcutInfo2 holding fixed values
 */
class SimpleShortcutInfo(
    override val packageName: String,
    override val className: String,
    override val label: CharSequence,
    override val title: CharSequence,
    override val component: ComponentName,
    override val lastUsed: Long,
    override val description: CharSequence,
    private val icon: Drawable,
    override val rank: Int,
    override val isEnabled: Boolean
) : ShortcutInfo2 {
    /**
     * Set when the object is built, independent of lastUsed.
     */
    override val timestamp: Long = System.currentTimeMillis()
    override var intents: Array<Intent> = emptyArray()
    override var categories: Set<String> = ShortcutDefaults.defaultCategories()

    /**
     * These flags are fixed: instant and deletable, never pinned or visible.
     */
    override val isInstant: Boolean
        get() = true

    override val isDeletable: Boolean
        get() = true

    override val isPinned: Boolean
        get() = false

    override val visible: Boolean
        get() = false

    /**
     * Density is ignored; the same drawable instance is always returned.
     */
    override fun getIcon(density: Int): Drawable {
        return icon
    }
}
