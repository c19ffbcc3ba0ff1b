/*
 * Models a launcher shortcut record as an AppShortcutInfo that stores only its id, timestamp,
 * package name, user id and a flags bitmask. Pinned state comes from that bitmask, while labels,
 * intents, icon and the other details are not held and their getters throw
 * UnsupportedOperationException.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * Flags stay private and are read only by isPinned, which masks them with 2, so flags 3 reads as
 * pinned and flags 1 does not.
 */
class LauncherShortcut(
    rowId: Int,
    override val id: String,
    override val timestamp: Long,
    override val packageName: String,
    override val userId: Long,
    private val flags: Int
) : AppShortcutInfo {
    /**
     * Any getter that throws fails when read, not when the object is built.
     */
    override val rank: Int
        get() {
            throw UnsupportedOperationException()
        }

    override val categories: Set<String>
        get() {
            throw UnsupportedOperationException()
        }

    override val activity: ComponentName?
        get() {
            throw UnsupportedOperationException()
        }

    override val intents: Array<Intent>
        get() {
            throw UnsupportedOperationException()
        }

    override val shortLabel: CharSequence?
        get() {
            throw UnsupportedOperationException()
        }

    override val longLabel: CharSequence?
        get() {
            throw UnsupportedOperationException()
        }

    /**
     * Throws for every density, so no icon can be loaded through this type.
     */
    override fun getIcon(density: Int): Drawable? {
        throw UnsupportedOperationException()
    }

    override val isDynamic: Boolean
        get() {
            throw UnsupportedOperationException()
        }

    // The flag 2 marks a pinned shortcut.
    override val isPinned: Boolean
        get() = (flags and 2) == 2

    override val isDeletable: Boolean
        get() {
            throw UnsupportedOperationException()
        }
    override val isImmutable: Boolean
        get() {
            throw UnsupportedOperationException()
        }
    override val isEnabled: Boolean
        get() {
            throw UnsupportedOperationException()
        }
    /**
     * There is no null fallback, so callers must avoid this member rather than test for null.
     */
    override val disabledMessage: CharSequence?
        get() {
            throw UnsupportedOperationException()
        }
}
