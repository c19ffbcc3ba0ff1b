/*
 * Refreshes the stored App rows from the installed launcher activities. Each row is kept, and only
 * the columns that the chosen LoadType names are replaced. The constructor either launches run in
 * the component's scope or leaves the call to its owner. run does the database work on the IO
 * dispatcher: it matches every stored row to an activity by package, class and user serial, merges
 * the two, rewrites the table in one transaction, then reloads the launcher model from a database
 * snapshot. The screen refresh comes last, back on the caller's context, after the IO block has
 * finished.
 */
package common

import dralalio.launcher.core.DatabaseSnapshot
import dralalio.launcher.core.LauncherImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather.ItemBuilder
import weather.Logger
import weather.ShortcutEntry

/**
 * Reads the stored apps' properties of [type] again from the installed activities, stores them
 * and reloads the model. Started at once unless [start] is false; then [run] does the work.
 */
class AppDataLoader(
    private val component: LauncherImpl,
    private val type: LoadType,
    start: Boolean = true
) {

    enum class LoadType {
        /** The icons of every app. */
        ALL_ICONS,
        /** The labels of every app, for example after a locale change. */
        ALL_LABELS,
        /** The icons of the apps, after an icon setting changed. */
        APP_ICONS,
        /** The package details (version, install and update time, category). */
        APP_FLAGS,
        /** Everything above. */
        APP_ALL_PROPERTIES
    }

    init {
        if (start) {
            // Launched in the component's coroutine scope. With start false nothing runs until the
            // owner calls run.
            component.launch { run() }
        }
    }

    suspend fun run() {
        withContext(Dispatchers.IO) {
            val database = component.database
            val appDao = database.appDao
            val activities = component.launcherApps.getLauncherActivities()
            val builder = ItemBuilder(component)
            // Gives one output row for each stored row, in the stored order, so the rewritten
            // table has as many rows as before.
            val reloaded = appDao.all.map { stored ->
                val info = activities.firstOrNull {
                    // A row matches only when package, class and user serial all agree, so the
                    // same package in another profile is a different row.
                    it.componentName.packageName == stored.packageName()
                            && it.componentName.className == stored.className()
                            && component.userProfiles.serialOf(it.user) == stored.userSerial()
                }
                // Apps that are gone keep their row; the package callbacks remove them.
                val fresh = info?.let { builder.createItem(it, stored.id(), false) }
                // A row with no matching activity, or with no item built for it, is kept
                // unchanged.
                if (fresh == null) stored else merge(stored, fresh)
            }
            try {
                // The delete and the insert run in one transaction, so a failed write leaves the
                // old rows rather than an empty table.
                database.runInTransaction {
                    appDao.deleteAll()
                    appDao.insertAll(reloaded)
                }
            } catch (e: Exception) {
                Logger.logException(e)
                // After a failed write the model is not reloaded, but the screen refresh after
                // withContext still runs.
                return@withContext
            }
            component.launcherModel.loadModel(DatabaseSnapshot(database))
        }
        component.launcherScreen.refresh()
    }

    /** [stored] with the properties of [type] taken from [fresh]. */
    private fun merge(stored: ShortcutEntry, fresh: ShortcutEntry): ShortcutEntry {
        // Each flag picks a group of columns taken from fresh, and APP_ALL_PROPERTIES sets all
        // three. With ALL_LABELS, for example, only label and sortLabel change and every other
        // column comes from stored.
        val icons = type == LoadType.ALL_ICONS || type == LoadType.APP_ICONS || type == LoadType.APP_ALL_PROPERTIES
        val labels = type == LoadType.ALL_LABELS || type == LoadType.APP_ALL_PROPERTIES
        val details = type == LoadType.APP_FLAGS || type == LoadType.APP_ALL_PROPERTIES
        // Id, package, class, user serial, flags, added date, store category, usage and rank
        // always come from the stored row, so a reload never resets them.
        return ShortcutEntry(
            stored.id(), stored.packageName(), stored.className(), stored.userSerial(), stored.flags(),
            if (icons) fresh.icon() else stored.icon(),
            if (icons) fresh.iconColor() else stored.iconColor(),
            if (details) fresh.versionCode() else stored.versionCode(),
            if (details) fresh.installDate() else stored.installDate(),
            stored.addedToDbDate(),
            if (details) fresh.lastUpdatedDate() else stored.lastUpdatedDate(),
            if (labels) fresh.label() else stored.label(),
            if (labels) fresh.sortLabel() else stored.sortLabel(),
            if (details) fresh.categories() else stored.categories(),
            stored.storeCategory(), stored.usage(), stored.rank()
        )
    }
}
