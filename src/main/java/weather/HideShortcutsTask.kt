package weather

import dralalio.launcher.core.CoreComponent

/**
 * A package was removed: its rows stay, marked removed, so its apps leave the list and come back
 * in place when it is installed again.
 */
class HideShortcutsTask(core: CoreComponent, keys: List<ShortcutKey>) : AppUpdateTask(core, keys) {
    override fun update(key: ShortcutKey) {
        setFlag(key, AppUpdateTask.FLAG_REMOVED, true)
    }
}
