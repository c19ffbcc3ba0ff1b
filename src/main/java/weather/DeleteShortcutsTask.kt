/*
 * For each key, every app row stored under its package name and user serial is deleted by id; the
 * flag-setting tasks keep their rows instead.
 */
package weather

import dralalio.launcher.core.CoreComponent

/**
 * A package is gone for good: the rows of its apps are deleted.
 */
class DeleteShortcutsTask(core: CoreComponent, keys: List<ShortcutKey>) : AppUpdateTask(core, keys) {
    override fun update(key: ShortcutKey) {
        for (row in appDao.getByPackage(key.packageName, key.serial)) {
            delete(row.id())
        }
    }
}
