/*
 * Brings one package's stored rows for one user in line with the launcher activities that user has
 * now. Rows whose activity is gone are deleted. Rows still backed by an activity lose their
 * removed and disabled flags. Activities without a row are built and inserted. Each change is
 * reported through onChanged or onAdded.
 */
package weather

import dralalio.launcher.core.CoreComponent

/**
 * A package was added or changed: each launcher activity it has now gets a row (rows of removed or
 * disabled apps become available again), and rows of activities it no longer has are deleted.
 */
class AddShortcutsTask(
    core: CoreComponent,
    private val callback: AppShortcutsCallback,
    keys: List<ShortcutKey>
) : AppUpdateTask(core, keys) {

    override fun update(key: ShortcutKey) {
        // A serial no profile has any more leaves no activities, so all rows of it go.
        val user = core.userProfiles.handleOf(key.serial)
        val activities = if (user != null) callback.getActivityList(key.packageName, user) else emptyList()
        val rows = appDao.getByPackage(key.packageName, key.serial)
        val unavailable = AppUpdateTask.FLAG_REMOVED or AppUpdateTask.FLAG_DISABLED
        for (row in rows) {
            // Rows and activities are matched by class name alone, as both sides already belong to
            // the same package and user.
            if (activities.none { it.componentName.className == row.className() }) {
                delete(row.id())
            } else if (row.flags() and unavailable != 0) {
                // Only the removed and disabled bits are cleared; every other flag bit of the row
                // is kept.
                val flags = row.flags() and unavailable.inv()
                appDao.setFlags(row.id(), flags)
                onChanged(row.withFlags(flags))
            }
        }
        val builder = ItemBuilder(core)
        for (activity in activities) {
            if (rows.none { it.className() == activity.componentName.className }) {
                // Id 0: the insert assigns the next free one. The filter may refuse the app.
                val entry = builder.createItem(activity, 0, true) ?: continue
                onAdded(entry.withId(appDao.insert(entry).toInt()))
            }
        }
    }
}
