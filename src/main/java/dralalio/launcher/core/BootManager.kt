/*
 * Builds the launcher at startup: constructing the manager immediately starts loading preferences,
 * a remote config manager and a database snapshot on IO coroutines, and finishOnMainThread blocks
 * until they are ready. It then builds LauncherImpl, migrates stored settings from the saved
 * version code and picks either onboarding or the regular start tasks. Migration has two phases:
 * synchronous preference edits committed together, then suspending steps launched on the launcher,
 * which store the new version code last. A boot state integer in preferences decides whether
 * onboarding runs.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import dralalio.launcher.savesystem.RemoteConfigManager
import dralalio.launcher.savesystem.SaveSystemDatabase
import dralalio.launcher.shortcut.UpdateShortcutTask
import dralalio.launcher.util.IconUploadScheduler
import dralalio.launcher.util.FeatureFlags
import common.AppDataLoader
import common.Onboarding
import weather.Logger
import weather.ShortcutKey
import weather.StyleHelper
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds and initialises the full [LauncherImpl].
 *
 * Uses a "PendingConfig" pattern: sub-configs (remote config, preferences,
 * database) are started eagerly on background coroutines and awaited
 * when the main thread finally needs them.
 */
class BootManager(context: Context) : CoroutineScope by MainScope() {

    /**
     * Keeps only an application context, so the manager and the coroutines it starts never hold on
     * to an Activity passed in.
     */
    private val context: Context = if (context is Application) context else context.applicationContext
    /**
     * Must stay below the context field, because buildConfig receives this.context; the three IO
     * jobs start here, during construction, not when finishOnMainThread is called.
     */
    private val pendingConfig: PendingConfig = buildConfig(this.context)

    /**
     * Awaits the pending config, creates the [LauncherImpl], runs the
     * upgrade steps and either starts the boot setup or the regular start tasks.
     * Blocks the calling thread until done.
     */
    fun finishOnMainThread(): LauncherImpl = runBlocking {
        // Deferred.await rethrows any exception from the background blocks, so a failed load
        // surfaces from finishOnMainThread.
        val appContext   = pendingConfig.await()   // PendingConfig built on IO, awaited here
        // Applied before LauncherImpl is created, so everything built below sees the forced
        // locale; with no stored tag the system locale stays.
        appContext.preferences.getString("dralalio.launcher.key.FORCED_LOCALE", null)?.let { forcedLocaleTag ->
            StyleHelper.setLocale(
                appContext.context.resources, Locale.forLanguageTag(forcedLocaleTag)
            )
        }
        val launcher = LauncherImpl(appContext)
        launcher.remoteConfig.fetchAndNotify()
        launcher.updateController.checkForUpdate()

        if (FeatureFlags.reloadIconsOnStart()) {
            AppDataLoader(launcher, AppDataLoader.LoadType.ALL_ICONS)
        }
        // Runs before the setup decision, so migrations apply on both the onboarding and the
        // regular path.
        checkVersionCode(launcher)

        if (needsBootSetup(launcher)) {
            Onboarding(launcher, FeatureFlags.forceBootSetup())
        } else {
            launcher.launcherEvents.showPending()
            IconUploadScheduler.schedule(launcher.context)
            // Labels are reloaded only on the regular path, and only when the tracker reports a
            // changed system state.
            if (SystemStateTracker(launcher).isSystemStateChanged()) {
                AppDataLoader(launcher, AppDataLoader.LoadType.ALL_LABELS)
            }
        }

        if (FeatureFlags.checkPurchasesOnStart()) {
            launcher.purchaseHelper.queryPurchases(
                true
            )
        }
        launcher
    }

    /**
     * 450 is the current version code. A stored 300 runs every step whose threshold lies above
     * 300; the forced re-run passes 449, so only the steps guarded by "< 450" run.
     */
    private fun checkVersionCode(launcher: LauncherImpl) {
        val storedVersionCode = getStoredVersionCode(launcher)
        if (storedVersionCode != 450) {
            applyUpgradeSteps(launcher, storedVersionCode, 450)
        } else if (FeatureFlags.alwaysRunUpgrade()) {
            // Re-run the steps of the latest upgrade
            applyUpgradeSteps(launcher, 449, 450)
        }
    }

    /**
     * Runs version-specific preference migrations for an install upgraded from
     * [storedVersionCode], then starts the remaining work on [launcher]'s scope.
     */
    private fun applyUpgradeSteps(launcher: LauncherImpl, storedVersionCode: Int, currentVersionCode: Int) {
        // One editor collects all synchronous changes and is applied once at the end; reads
        // through prefs still see the stored values, not the pending edits.
        val prefs = launcher.preferences
        val editor = prefs.edit()

        // Each threshold is checked on its own, so an old install passes through every step that
        // applies, in this order.
        if (storedVersionCode <= 119) {
            editor.remove("dralalio.launcher.key.HIGH_USAGE_COUNT")
        }
        if (storedVersionCode <= 120) {
            launcher.widgetHost.clear()
        }
        if (storedVersionCode <= 125) {
            if (!FeatureFlags.SHORTCUTS_SUPPORTED
                && prefs.getBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
            ) {
                editor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", true)
                editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
            }
        }
        if (storedVersionCode <= 136) {
            editor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false)
            editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
        }
        if (storedVersionCode <= 140) {
            editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
        }
        // Removing and then putting the same key in one editor leaves the stored value at 156.
        if (storedVersionCode <= 157) {
            editor.remove("dralalio.launcher.key.CHANGELOG_VERSION_CODE")
            editor.putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 156)
        }
        if (storedVersionCode <= 161) {
            editor.putBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", true)
        }
        if (storedVersionCode < 290) {
            // Carries the old limit setting over once: if it was on, most-used apps are hidden,
            // and the old key is removed either way.
            val limitFrequentApps =
                prefs.getBoolean("dralalio.launcher.key.LIMIT_MOST_USED_APPS", false)
            if (limitFrequentApps) {
                editor.putBoolean("dralalio.launcher.key.SHOW_MOST_USED_APPS", false)
            }
            editor.remove("dralalio.launcher.key.LIMIT_MOST_USED_APPS")
        }
        if (storedVersionCode < 340) {
            AppDataLoader(launcher, AppDataLoader.LoadType.APP_FLAGS)
        }
        if (storedVersionCode < 390) {
            editor.remove("dralalio.launcher.key.WEATHER_ALLOW_LEGACY")
        }
        // Examples: stored 399 with the swap on turns it off; stored 400 with the swap on turns it
        // off only when the widget host has no custom widget; stored 401 or later is left alone.
        if (storedVersionCode < 401
            && prefs.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
            && (storedVersionCode < 400 || !launcher.widgetHost.hasCustomWidget())
        ) {
            editor.putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
        }
        if (storedVersionCode < 410) {
            editor.remove("dralalio.launcher.key.WALLPAPER_PRIMARY_COLOR_UNDERNEATH_WHITE_TEXT")
            editor.remove("dralalio.launcher.key.WALLPAPER_IS_PRIMARY_TEXT_COLOR_LIGHT")
            // Uses the package's first install time; if the package manager doesn't know the
            // package, the current time is used instead.
            launcher.updateController.setFirstStartTime(
                try {
                    launcher.context.packageManager
                        .getPackageInfo("dralalio.launcher", 0)
                        .firstInstallTime
                } catch (e: PackageManager.NameNotFoundException) {
                    System.currentTimeMillis()
                }
            )
            launcher.purchaseHelper.refreshPurchases()
        }
        if (storedVersionCode <= 430) {
            editor.remove("dralalio.launcher.key.KEY_ATLEAST_NOUGAT_MR1_v2")
        }
        if (storedVersionCode < 424) {
            launcher.updateController.setSuppressLauncherPrompt(true)
        }
        if (storedVersionCode < 450) {
            launcher.purchaseHelper.refreshPurchaseState()
            launcher.weather.clearStaleLocation()
        }

        // apply updates the in-memory preferences at once and writes to disk later, so the
        // coroutine launched next already sees these edits.
        editor.apply()
        // The remaining steps suspend, so they run in a coroutine of the launcher context.
        launcher.launch { runVersionUpgrade(storedVersionCode, launcher, currentVersionCode) }
    }

    /**
     * Runs the suspending upgrade steps and finally stores [currentVersionCode]
     * as the installed version.
     */
    private suspend fun runVersionUpgrade(storedVersionCode: Int, launcher: LauncherImpl, currentVersionCode: Int) {
        // The version code is stored only after every step here has returned, so an exception from
        // a step leaves the old code and the migration runs again at the next start.
        if (storedVersionCode < 381) {
            launcher.lockScreenManager.determineUseWorkaroundAutomatically()
        }
        if (storedVersionCode < 390) {
            if (FeatureFlags.SHORTCUTS_SUPPORTED) {
                // The database is read on IO; shortcuts are reduced to package and user pairs, and
                // distinct keeps each pair once.
                val savedShortcuts = withContext(Dispatchers.IO) {
                    launcher.database.shortcutDao.getAll()
                        .map { dbShortcut ->
                            ShortcutKey(dbShortcut.packageName, dbShortcut.user)
                        }
                        .distinct()
                }
                UpdateShortcutTask(launcher, launcher.launcherApps, savedShortcuts, true, false).doInBackground()
            }
        }
        if (storedVersionCode < 392) {
            // run() is called here, so the loader does its work inside this coroutine before the
            // version code is written.
            AppDataLoader(launcher, AppDataLoader.LoadType.APP_ALL_PROPERTIES, false).run()
        }
        if (storedVersionCode < 450) {
            // Failures while deleting the weather cache are only logged, so they never stop the
            // version code from being saved.
            val cacheDir = File(launcher.context.cacheDir, "weather")
            try {
                if (cacheDir.exists()) {
                    cacheDir.deleteRecursively()
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
        launcher.preferences.edit().putInt("dralalio.launcher.key.VERSION_NAME", currentVersionCode).apply()
    }

    /**
     * The forced flag wins over the stored state; otherwise 1 skips setup and 0 requires it.
     */
    private fun needsBootSetup(launcher: LauncherImpl): Boolean {
        if (FeatureFlags.forceBootSetup()) {
            return true
        }
        val bootState = getBootState(launcher.preferences)
        if (bootState == 1) {
            return false
        }
        // Any stored value other than 0 or 1 throws IllegalStateException, which escapes
        // finishOnMainThread.
        check(bootState == 0)
        return true
    }

    /**
     * A stored 0 means the key is missing; that install is treated as already current, 450 is
     * written and no migration runs, unless the always-upgrade flag forces the latest steps.
     */
    private fun getStoredVersionCode(launcher: LauncherImpl): Int {
        val prefs = launcher.preferences
        val stored = prefs.getInt("dralalio.launcher.key.VERSION_NAME", 0)
        if (stored != 0) return stored
        val editor = launcher.preferences.edit()
        editor.putInt(
            "dralalio.launcher.key.VERSION_NAME",
            450
        )
        editor.apply()
        return 450
    }

    /**
     * The three jobs run at once on the IO dispatcher in the manager's main scope, so the total
     * wait is roughly the slowest of them.
     */
    private fun buildConfig(context: Context): PendingConfig = PendingConfig(
        context = context,
        remoteConfigManager = async(Dispatchers.IO) { RemoteConfigManager(context) },
        sharedPreferences = async(Dispatchers.IO) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Read a key so the preferences are loaded on this background thread
            preferences.getInt("dralalio.launcher.key.BOOT_STATE", 0)
            preferences
        },
        preQueriedDb = async(Dispatchers.IO) {
            DatabaseSnapshot(SaveSystemDatabase.instance(context))
        }
    )

    /**
     * Holds the unfinished loads until the main thread needs them; the launcher's context is then
     * assembled from their results.
     */
    class PendingConfig(
        private val context: Context,
        private val remoteConfigManager: Deferred<RemoteConfigManager>,
        private val sharedPreferences: Deferred<SharedPreferences>,
        private val preQueriedDb: Deferred<DatabaseSnapshot>
    ) {

        // The awaits run one after another, but the jobs are already running, so awaiting in
        // sequence adds no extra loading time.
        suspend fun await(): LauncherImpl.AppContext = LauncherImpl.AppContext(
            context = context,
            preferences = sharedPreferences.await(),
            remoteConfig = remoteConfigManager.await(),
            databaseSnapshot = preQueriedDb.await()
        )
    }

    companion object {
        /**
         * Shared with other code so everyone reads the boot state with the same key and the same
         * default; a fresh install reads 0 and so needs setup.
         */
        fun getBootState(prefs: SharedPreferences): Int =
            prefs.getInt("dralalio.launcher.key.BOOT_STATE", 0)
    }
}
