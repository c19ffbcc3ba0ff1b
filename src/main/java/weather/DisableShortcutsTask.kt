/*
 * Sets the disabled flag on the rows of each key through AppUpdateTask.setFlag; the rows
 * themselves are kept.
 */
package weather

import dralalio.launcher.core.CoreComponent

/**
 * A package cannot be started for now: its apps are marked disabled until it is added again.
 */
class DisableShortcutsTask(core: CoreComponent, keys: List<ShortcutKey>) : AppUpdateTask(core, keys) {
    override fun update(key: ShortcutKey) {
        setFlag(key, AppUpdateTask.FLAG_DISABLED, true)
    }
}
