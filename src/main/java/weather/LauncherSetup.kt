/*
 * Gathers package and profile-serial keys on the IO dispatcher, first from each profile's launcher
 * activities and then from every stored app row. It then hands the whole list to AddShortcutsTask
 * back in the coroutine's own context.
 */
package weather

import dralalio.launcher.core.CoreComponent
import dralalio.launcher.util.ShortcutKeyList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Brings all apps up to date at once: every package that has a launcher activity in a profile, or
 * a row, is synced (see [AddShortcutsTask]). Starts when constructed.
 */
class LauncherSetup(private val core: CoreComponent, private val callback: AppShortcutsCallback) {
    init {
        core.launch {
            val keys = withContext(Dispatchers.IO) {
                val keys = ShortcutKeyList<ShortcutKey>()
                for (user in core.userProfiles.profiles) {
                    val serial = core.userProfiles.serialOf(user)
                    for (activity in callback.getActivityList(null, user)) {
                        // One key is added per activity, so a package with several launcher
                        // activities is added several times unless ShortcutKeyList merges repeats.
                        keys.add(ShortcutKey(activity.componentName.packageName, serial))
                    }
                }
                for (row in core.database.appDao.all) {
                    keys.add(ShortcutKey(row.packageName(), row.userSerial()))
                }
                keys
            }
            AddShortcutsTask(core, callback, keys)
        }
    }
}
