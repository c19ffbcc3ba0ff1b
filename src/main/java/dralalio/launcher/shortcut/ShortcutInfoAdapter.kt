/*
 * Presents a platform ShortcutInfo through the AppShortcutInfo interface. Nearly every property
 * reads the wrapped object each time it is accessed, so values track that object instead of a
 * snapshot. Icons are fetched through the callback at the requested density, and the owning user
 * is turned into a serial number through the core's user profiles.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Drawable
import dralalio.launcher.core.AppComponent
import weather.AppShortcutsCallback

/**
 * Exposes a platform ShortcutInfo as AppShortcutInfo, mostly reading fields straight through.
 */
class ShortcutInfoAdapter(
    private val core: AppComponent,
    private val launcherApps: AppShortcutsCallback,
    private val shortcutInfo: ShortcutInfo,
) : AppShortcutInfo {

    /**
     * The setter is private and nothing in this class calls it, so the value stays false.
     */
    override var isDeletable: Boolean = false
        private set

    init {
        // extras are read but not used yet
        this.shortcutInfo.extras
    }

    override fun getIcon(density: Int): Drawable? =
        launcherApps.getShortcutIcon(shortcutInfo, density)

    /**
     * Maps the user handle to its serial on every read; nothing is cached.
     */
    override val userId: Long get() =
        core.userProfiles.serialOf(shortcutInfo.userHandle)

    override val id: String get() = shortcutInfo.id

    /**
     * A null category set from the platform becomes an empty set, so callers never need a null
     * check.
     */
    override val categories: Set<String> get() =
        shortcutInfo.categories ?: emptySet()

    override val isPinned: Boolean get() =
        shortcutInfo.isPinned

    override val timestamp: Long get() =
        shortcutInfo.lastChangedTimestamp

    override val packageName: String get() = shortcutInfo.`package`

    override val disabledMessage: CharSequence? get() =
        shortcutInfo.disabledMessage

    override val shortLabel: CharSequence? get() = shortcutInfo.shortLabel

    override val activity: ComponentName? get() = shortcutInfo.activity

    override val longLabel: CharSequence? get() = shortcutInfo.longLabel

    override val intents: Array<Intent>
        get() = emptyArray()

    override val isEnabled: Boolean get() = shortcutInfo.isEnabled

    override val isDynamic: Boolean get() = shortcutInfo.isDynamic

    /**
     * Reported as immutable exactly when the shortcut was declared in the app's manifest.
     */
    override val isImmutable: Boolean get() = shortcutInfo.isDeclaredInManifest

    override val rank: Int get() = shortcutInfo.rank
}
