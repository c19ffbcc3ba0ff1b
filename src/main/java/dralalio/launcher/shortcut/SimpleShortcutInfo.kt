package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable
import weather.ShortcutDefaults

/**
 * SimpleShortcutInfo
 * A simple class to implement AppShortcutInfo holding fixed values
 */
class SimpleShortcutInfo(
    override val packageName: String,
    override val id: String,
    override val shortLabel: CharSequence?,
    override val longLabel: CharSequence?,
    override val activity: ComponentName,
    override val userId: Long,
    override val disabledMessage: CharSequence?,
    private val icon: Drawable?,
    override val rank: Int,
    override val isEnabled: Boolean
) : AppShortcutInfo {
    /**
     * Set when the object is built.
     */
    override val timestamp: Long = System.currentTimeMillis()
    override var intents: Array<Intent> = emptyArray()
    override var categories: Set<String> = ShortcutDefaults.defaultCategories()

    /**
     * These flags are fixed: immutable and deletable, never pinned or dynamic.
     */
    override val isImmutable: Boolean
        get() = true

    override val isDeletable: Boolean
        get() = true

    override val isPinned: Boolean
        get() = false

    override val isDynamic: Boolean
        get() = false

    /**
     * Density is ignored; the same drawable instance is always returned.
     */
    override fun getIcon(density: Int): Drawable? {
        return icon
    }
}
