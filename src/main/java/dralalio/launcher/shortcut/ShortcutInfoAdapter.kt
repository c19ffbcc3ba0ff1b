package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Drawable
import dralalio.launcher.core.AppComponent
import weather.AppShortcutsCallback

/**
 * Exposes a platform ShortcutInfo as ShortcutInfo2, mostly reading fields straight through.
 */
class ShortcutInfoAdapter(
    private val core: AppComponent,
    private val iconLoader: AppShortcutsCallback,
    private val shortcutInfo: ShortcutInfo,
) : ShortcutInfo2 {

    /**
     * Starts false and can only be changed inside this class.
     */
    override var isFlagged: Boolean = false
        private set

    init {
        // extras are read but not used yet
        this.shortcutInfo.extras
    }

    override fun getIcon(density: Int): Drawable =
        iconLoader.getShortcutIcon(shortcutInfo, density)

    override fun getLastUsed(): Long =
        core.versionInfo.getUserSerial(shortcutInfo.userHandle)

    override fun getShortcutId(): String = shortcutInfo.id

    /**
     * A null category set becomes an empty set, so callers never receive null.
     */
    override fun getCategories(): Set<String> =
        shortcutInfo.categories ?: emptySet()

    override fun isPinned(): Boolean =
        shortcutInfo.isPinned

    override fun getTimestamp(): Long =
        shortcutInfo.lastChangedTimestamp

    override fun getPackageName(): String = shortcutInfo.`package`

    override fun getDisabledMessage(): CharSequence =
        shortcutInfo.disabledMessage

    override fun getShortLabel(): CharSequence = shortcutInfo.shortLabel

    override fun getActivity(): ComponentName? = shortcutInfo.activity

    override fun getLongLabel(): CharSequence = shortcutInfo.longLabel

    override fun getIntents(): Array<Intent>? {
        return emptyArray()
    }

    override fun isEnabled(): Boolean = shortcutInfo.isEnabled

    override fun isDynamic(): Boolean = shortcutInfo.isDynamic

    /**
     * Here immutable means the shortcut is declared in the app manifest.
     */
    override fun isImmutable(): Boolean = shortcutInfo.isDeclaredInManifest

    override fun getRank(): Int = shortcutInfo.rank
}
