/*
 * Keeps a list of AppEntry objects and keeps each entry's exists flag in line with whether
 * core.database.appDao reports its package as installed. Each entry is checked once when it is
 * added. It is checked again when the launcher model reports items whose ownerId matches the
 * entry's package name. Every check is a coroutine launched from core, and its query runs on
 * Dispatchers.IO.
 */
package weather

import android.graphics.Rect
import android.os.Bundle
import dralalio.launcher.core.CoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppManager(
        val core: CoreComponent,
        private val callbacks: AppShortcutsCallback
) : AppsChangeListener {
    companion object {
        /**
         * 1000 * 60 * 60 * 24 * 3 gives 259,200,000 milliseconds.
         */
        const val THREE_DAYS: Long = 1000L * 60 * 60 * 24 * 3
    }

    /**
     * Entries are only ever added to this list and never removed, so each one stays tracked for
     * the life of this manager.
     */
    private val appEntries = ArrayList<AppEntry>()

    init {
        core.launcherModel.addListener(this)
    }

    fun getRecentIds(): List<Int> {
        val now = System.currentTimeMillis()
        // The cutoff is three days before now, and at most 5 results are requested.
        return core.database.appDao.getRecent(now - THREE_DAYS, 5)
    }

    fun addAppInstalledListener(listener: AppEntry) {
        appEntries.add(listener)

        // The flag is set asynchronously, so exists may still read false just after this call
        // returns.
        core.launch {
            val exists = checkIfAppExists(listener.packageName)
            if (exists) {
                listener.markExists()
            }
        }
    }

    suspend fun checkIfAppExists(packageName: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext core.database.appDao.isInstalled(packageName)
    }

    override fun onItemsChanged(added: List<ItemInfo>, changed: List<ItemInfo>, removed: List<ItemInfo>) {
        // Added and changed items are handled the same way. An entry is rechecked only while its
        // flag is false, so entries already marked cause no query.
        val appsInstalled = ArrayUtil.combine(added, changed)
        for (app in appsInstalled) {
            // Only items whose modelType is 0 are matched against entries; any other value skips
            // the item.
            if (app.modelType != 0) {
                continue
            }

            appEntries.forEach { item ->
                if (app.ownerId == item.packageName && !item.exists) {
                    core.launch {
                        if (checkIfAppExists(item.packageName)) {
                            item.markExists()
                        }
                    }
                }
            }
        }

        for (app in removed) {
            if (app.modelType != 0) {
                continue
            }

            // A removal clears the flag only if the database no longer reports the package as
            // installed.
            appEntries.forEach { item ->
                if (app.ownerId == item.packageName && item.exists) {
                    core.launch {
                        if (!checkIfAppExists(item.packageName)) {
                            item.clearExists()
                        }
                    }
                }
            }
        }
    }

    fun startMainActivity(source: AppSource, rect: Rect, bundle: Bundle) {
        callbacks.startMainActivity(source, rect, bundle)
    }

    fun setup() {
        LauncherSetup(core, callbacks)
    }

    fun startAppDetails(source: AppSource, rect: Rect, bundle: Bundle) {
        callbacks.startAppDetails(source, rect, bundle)
    }

    open class AppEntry(val packageName: String) {
        var exists: Boolean = false
            private set

        open fun markExists() {
            exists = true
        }

        open fun clearExists() {
            exists = false
        }
    }
}
