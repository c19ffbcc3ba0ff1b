/*
 * Declares, as read-only properties, what every shortcut source must supply, so callers read one
 * shape whatever the source. Every member is an abstract val except getIcon, the only one that
 * takes an argument and the only one that may return nothing at all.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * An app shortcut, whatever it was read from: a platform ShortcutInfo (ShortcutInfoAdapter), an
 * app manifest (SimpleShortcutInfo) or a stored row summary (LauncherShortcut).
 */
interface AppShortcutInfo {
    /** The shortcut's own id within its package. */
    val id: String
    val packageName: String
    /** Serial number of the user the shortcut belongs to. */
    val userId: Long
    /** The activity the shortcut is listed under. */
    val activity: ComponentName?
    val shortLabel: CharSequence?
    val longLabel: CharSequence?
    val disabledMessage: CharSequence?
    val categories: Set<String>
    /**
     * An array, so a shortcut may hold any number of intents, none included; readers must not
     * assume exactly one.
     */
    val intents: Array<Intent>
    val rank: Int
    /** When the shortcut last changed. */
    val timestamp: Long
    val isPinned: Boolean
    val isDynamic: Boolean
    val isEnabled: Boolean
    /** Declared in the app manifest, so it can't be changed at run time. */
    val isImmutable: Boolean
    val isDeletable: Boolean

    fun getIcon(density: Int): Drawable?
}
