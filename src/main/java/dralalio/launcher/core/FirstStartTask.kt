package dralalio.launcher.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather.AppFilter
import weather.ItemBuilder
import weather.ItemInfo
import weather.LauncherView
import weather.Logger
import weather.ShortcutEntry

/**
 * Builds the stored items from the launcher activities, clears the old database content,
 * saves the new items and hands the loaded result to the launcher view.
 *
 * @param app        the launcher component
 * @param view       LauncherView to adopt items
 */
class FirstStartTask(private val app: LauncherComponent, private val view: LauncherView) {

    private val stateTracker = SystemStateTracker(app)

    init {
        SystemStateTracker.updateLastUpdatedDbTime(app)

        app.updateController.lastCheckTime = System.currentTimeMillis()

        app.launch {
            // Building and database work run on the IO dispatcher. The remaining steps resume in
            // the context of `app.launch`.
            val items = withContext(Dispatchers.IO) { buildItems() }
            val lockScreen = app.lockScreenManager

            lockScreen.determineUseWorkaroundAutomatically()

            app.subscriptionManager.refresh()
            view.showItems(items, stateTracker)
        }
    }

    private fun buildItems(): List<ItemInfo> {
        val appDatabase = app.database
        val shortcutDao = appDatabase.shortcutDao
        val sources = AppFilter.getSources(app)

        val activities = app.launcherApps.getLauncherActivities()
        val apps: MutableList<ShortcutEntry> = ArrayList(activities.size)

        val builder = ItemBuilder(app, sources)

        // Positions advance only for items that were actually created
        var position = 1
        for (activity in activities) {
            // A failing activity is logged and skipped. With three activities where the second
            // yields null, positions are 1 and 2.
            try {
                val item = builder.createItem(activity, position, true)
                if (item != null) {
                    apps.add(item)
                    position++
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }

        // Each table is cleared in its own try, so one failure is logged without stopping the
        // later clears.
        try {
            appDatabase.widgetDao.deleteAll()
        } catch (e: Exception) {
            Logger.logException(e)
        }

        try {
            appDatabase.appDao.deleteAllFeeds()
        } catch (e: Exception) {
            Logger.logException(e)
        }

        // Clean database
        try {
            appDatabase.appDao.deleteAll()
        } catch (e: Exception) {
            Logger.logException(e)
        }

        // Both deletes share this try with the insert, so if either delete throws, the built items
        // are not saved.
        try {
            appDatabase.appDao.deleteAll()
            shortcutDao.deleteAll()

            // Save the built list
            appDatabase.appDao.insertAll(apps)
        } catch (e: Exception) {
            Logger.logException(e)
        }

        // The snapshot is taken after the clears and insert, whichever of them succeeded.
        app.launcherModel.loadModel(DatabaseSnapshot(app.database))

        return app.launcherModel.collectApps()
    }
}
