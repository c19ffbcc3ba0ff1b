/*
 * Wraps the platform LauncherApps service for shortcut queries, pinning, activity lists and
 * launches, and turns its package and shortcut callbacks into work for the rest of the launcher.
 * The instance registers itself as a callback on construction and unregisters in dispose, which
 * the core component reaches through its disposable list. Shortcut queries go through
 * queryShortcuts, which maps service failures to an empty list and adapts each result to
 * AppShortcutInfo; the all-profile variants run it once per user profile and concatenate the
 * results. Package callbacks become ShortcutKey lists (package name plus the user's serial) and go
 * to one task per UpdateType, while shortcut-change callbacks are batched in pendingKeys and
 * handed to the listener about a second later.
 */
package weather

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.LauncherApps.ShortcutQuery
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.UserHandle
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.Disposable
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.shortcut.AppShortcutInfo
import dralalio.launcher.shortcut.ShortcutInfoAdapter
import dralalio.launcher.shortcut.ShortcutItem
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.ShortcutKeyList
import java.util.ArrayList
import java.util.Collections

/**
 * Registration happens in init, so callbacks can arrive as soon as construction finishes and keep
 * arriving until dispose is called.
 */
class AppShortcutsCallback(private val launcher: CoreComponent) : LauncherApps.Callback(),
    Disposable {

    private val context = launcher.context
    private val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    /**
     * Matching manifest, dynamic and pinned shortcuts together makes the default query return
     * every kind; getPinnedShortcuts uses the pinned flag alone.
     */
    private val shortcutQueryFlags = ShortcutQuery.FLAG_MATCH_MANIFEST or
            ShortcutQuery.FLAG_MATCH_DYNAMIC or ShortcutQuery.FLAG_MATCH_PINNED
    private var listener: Listener? = null
    /**
     * One-shot flag set through setIgnoreNextAvailable and cleared by the first
     * onPackagesAvailable call that sees it.
     */
    private var ignoreNextAvailable = false
    /**
     * Null while no batch is waiting; onShortcutsChanged creates it and the delayed delivery sets
     * it back to null.
     */
    private var pendingKeys: ShortcutKeyList<ShortcutKey>? = null

    init {
        launcher.addDisposable(this)
        launcherApps.registerCallback(this)
    }

    /**
     * ADD serves added, changed, available and unsuspended packages, REMOVE_HIDE serves removal
     * and REMOVE_DISABLE serves suspension; REMOVE_DELETE is chosen by none of this class's
     * callbacks and is reachable only through the public applyUpdate.
     */
    enum class UpdateType {
        ADD,
        REMOVE_DISABLE,
        REMOVE_HIDE,
        REMOVE_DELETE
    }

    interface Listener {
        fun onPendingKeysReady(keys: ShortcutKeyList<ShortcutKey>)
    }

    private fun queryShortcuts(
        flags: Int,
        packageName: String? = null,
        user: UserHandle,
        component: ComponentName? = null,
        ids: List<String>? = null
    ): List<AppShortcutInfo> {
        val query = LauncherApps.ShortcutQuery().apply {
            setQueryFlags(flags)
            // Package, activity and ids are applied only when a package name is given; without one
            // the query covers the whole user.
            packageName?.let {
                setPackage(packageName)
                setActivity(component)
                setShortcutIds(ids)
            }
        }
        // Failures collapse to null and then to an empty list, so callers cannot tell a failed
        // query from a package with no shortcuts.
        val shortcuts = try {
            launcherApps.getShortcuts(query, user)
        } catch (e: SecurityException) {
            null
        } catch (e: IllegalStateException) {
            null
        }
        return shortcuts?.map { ShortcutInfoAdapter(launcher, this, it) } ?: emptyList()
    }

    private fun applyKeyUpdate(key: ShortcutKey, type: UpdateType) {
        applyUpdate(listOf(key), type)
    }

    private fun applyPackageUpdates(packageNames: Array<out String>, user: UserHandle, type: UpdateType) {
        // All packages in one callback share a user, so the serial is looked up once: packages a
        // and b for a user with serial 10 give keys (a, 10) and (b, 10).
        val serial = launcher.userProfiles.serialOf(user)
        val keys = ShortcutKeyList<ShortcutKey>(packageNames.size)
        for (packageName in packageNames) {
            keys.add(ShortcutKey(packageName, serial))
        }
        applyUpdate(keys, type)
    }

    /**
     * Constructing the task is the only step here; the task object is neither kept nor returned.
     */
    fun applyUpdate(keys: List<ShortcutKey>, type: UpdateType) {
        when(type) {
            UpdateType.ADD -> AddShortcutsTask(launcher, this, keys)
            UpdateType.REMOVE_DISABLE -> DisableShortcutsTask(launcher, keys)
            UpdateType.REMOVE_HIDE -> HideShortcutsTask(launcher, keys)
            UpdateType.REMOVE_DELETE -> DeleteShortcutsTask(launcher, keys)
        }
    }

    fun getAllShortcuts(): List<AppShortcutInfo> {
        return launcher.userProfiles.profiles.run {
            // With exactly one profile its result is returned directly; with zero profiles the
            // else branch runs, so first() is never called and the result is empty.
            if (size == 1) {
                queryShortcuts(shortcutQueryFlags, user = first())
            } else {
                buildList {
                    this@run.forEach { user ->
                        addAll(queryShortcuts(shortcutQueryFlags, user = user))
                    }
                }
            }
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun getListener(): Listener? = listener

    /**
     * A null user returns null without a query; singleOrNull also gives null when the query
     * matches no shortcut or more than one.
     */
    fun getShortcut(packageName: String?, user: UserHandle?, id: String): AppShortcutInfo? {
        val shortcuts = if (user != null) queryShortcuts(shortcutQueryFlags,
            packageName, user, ids = Collections.singletonList(id)) else null
        return shortcuts?.singleOrNull()
    }

    /**
     * Unlike startAppDetails, exceptions from the service reach the caller.
     */
    fun startMainActivity(source: AppSource, rect: Rect?, bundle: Bundle?) =
        launcherApps.startMainActivity(source.component, source.user, rect, bundle)

    fun startAppDetails(source: AppSource, rect: Rect?, bundle: Bundle?) {
        try {
            launcherApps.startAppDetailsActivity(source.component, source.user, rect, bundle)
        } catch (e: ActivityNotFoundException) {
            Logger.errorReporter.reportActivityNotFound(context)
        } catch (e: Exception) {
            Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show()
        }
    }

    override fun dispose() {
        try {
            // A failed unregister is logged rather than thrown, so disposal of the other
            // disposables is not interrupted here.
            launcherApps.unregisterCallback(this)
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    fun getAllPinnedShortcuts(): List<AppShortcutInfo> {
        return launcher.userProfiles.profiles.run {
            if (size == 1) {
                // Same three match kinds as getAllShortcuts, but only key fields are requested for
                // each result.
                queryShortcuts(shortcutQueryFlags or ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY, user = first())
            } else {
                buildList {
                    this@run.forEach { user ->
                        addAll(queryShortcuts(shortcutQueryFlags or ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY, user = user))
                    }
                }
            }
        }
    }

    /**
     * Returns false after reporting for the three caught failures and true otherwise; any other
     * exception propagates.
     */
    fun startShortcut(packageName: String, id: String, sourceBounds: Rect?, startActivityOptions: Bundle?, user: UserHandle): Boolean {
        try {
            launcherApps.startShortcut(packageName, id, sourceBounds, startActivityOptions, user)
        } catch (e: SecurityException) {
            Logger.errorReporter.reportShortcutStartFailure(context)
            return false
        } catch (e: IllegalStateException) {
            Logger.errorReporter.reportShortcutStartFailure(context)
            return false
        } catch (e: ActivityNotFoundException) {
            Logger.errorReporter.reportShortcutStartFailure(context)
            return false
        }
        return true
    }

    fun getLauncherActivity(source: AppSource): LauncherActivityInfo? {
        val name = source.component
        // The package's activity list is searched for an exact component match; null when none
        // matches or the user is null.
        return getActivityList(name.packageName, source.user).find {
            it.componentName == name
        }
    }

    fun getActivityList(packageName: String?, user: UserHandle?): List<LauncherActivityInfo> {
        // A null user skips the service call; a null package name is passed through, which lists
        // every package in that profile.
        if (user == null) return emptyList()
        return launcherApps.getActivityList(packageName, user)
    }

    fun hasHostPermission(): Boolean {
        // With the feature flag off this reports true without asking the service; service errors
        // are logged and reported as false.
        return if (FeatureFlags.shortcutHostEnabled) {
            try {
                launcherApps.hasShortcutHostPermission()
            } catch (e: SecurityException) {
                Logger.logError(e, "Failed to make shortcut manager call")
                false
            } catch (e: IllegalStateException) {
                Logger.logError(e, "Failed to make shortcut manager call")
                false
            }
        } else true
    }

    fun getShortcutsForUser(user: UserHandle): List<AppShortcutInfo> {
        return queryShortcuts(shortcutQueryFlags, user = user)
    }

    /**
     * pinShortcuts replaces the package's whole pinned set, so the current pinned ids are read
     * first and the edited list is sent back: pinned [x, y] plus z sends [x, y, z], while removing
     * y sends [x]. A null user returns before any query, and service failures are ignored.
     */
    fun pinShortcut(packageUser: PackageUser, shortcutId: String, add: Boolean) {
        val packageNameOfShortcut = packageUser.packageName
        val userOfShortcut = packageUser.user ?: return
        val existingShortcutIds = ArrayList<String>()
        getPinnedShortcuts(packageName = packageNameOfShortcut, user = userOfShortcut).forEach {
            existingShortcutIds.add(it.id)
        }
        if (add) {
            // The list is not de-duplicated on add, and remove drops only the first match.
            existingShortcutIds.add(shortcutId)
        } else {
            existingShortcutIds.remove(shortcutId)
        }
        try {
            launcherApps.pinShortcuts(packageNameOfShortcut, existingShortcutIds, userOfShortcut)
        } catch (e: SecurityException) {
        } catch (e: IllegalStateException) {
        }
    }

    fun getPinnedShortcuts(packageName: String, user: UserHandle): List<AppShortcutInfo> {
        return queryShortcuts(ShortcutQuery.FLAG_MATCH_PINNED, packageName, user)
    }

    fun getShortcutsForPackage(packageName: String, user: UserHandle): List<AppShortcutInfo> {
        return queryShortcuts(shortcutQueryFlags, packageName, user)
    }

    /**
     * The default null package lists every package's launcher activities, profile by profile.
     */
    fun getLauncherActivities(packageName: String? = null): List<LauncherActivityInfo> {
        return launcher.userProfiles.profiles.run {
            if (size == 1) {
                getActivityList(packageName = packageName, user = first())
            } else {
                buildList {
                    this@run.forEach { user ->
                        addAll(getActivityList(packageName = packageName, user = user))
                    }
                }
            }
        }
    }

    fun getShortcutConfigIntent(info: LauncherActivityInfo): IntentSender? {
        // Only SecurityException is turned into null; other failures reach the caller.
        return try {
            launcherApps.getShortcutConfigActivityIntent(info)
        } catch (e: SecurityException) {
            null
        }
    }

    fun getShortcutIcon(info: android.content.pm.ShortcutInfo, density: Int): Drawable? {
        return try {
            // Any failure, not only service errors, yields null instead of an icon.
            launcherApps.getShortcutIconDrawable(info, density)
        } catch (e: Exception) {
            null
        }
    }

    override fun onPackageAdded(packageName: String, user: UserHandle) {
        applyKeyUpdate(ShortcutKey(packageName, launcher.userProfiles.serialOf(user)), UpdateType.ADD)
    }

    override fun onPackageChanged(packageName: String, user: UserHandle) {
        applyKeyUpdate(ShortcutKey(packageName, launcher.userProfiles.serialOf(user)), UpdateType.ADD)
    }

    override fun onPackageRemoved(packageName: String, user: UserHandle) {
        // A removed package is handled as hide, not delete.
        applyKeyUpdate(ShortcutKey(packageName, launcher.userProfiles.serialOf(user)), UpdateType.REMOVE_HIDE)
    }

    override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) {
        // The flag is cleared before setup runs, so exactly one availability callback is diverted
        // and its packages get no ADD update.
        if (ignoreNextAvailable) {
            ignoreNextAvailable = false
            LauncherSetup(launcher, this)
            return
        }
        applyPackageUpdates(packageNames, user, UpdateType.ADD)
    }

    override fun onPackagesSuspended(packageNames: Array<out String>, user: UserHandle) {
        super.onPackagesSuspended(packageNames, user)
        applyPackageUpdates(packageNames, user, UpdateType.REMOVE_DISABLE)
    }

    /**
     * Packages becoming unavailable trigger no update here.
     */
    override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) {
    }

    override fun onPackagesUnsuspended(packageNames: Array<out String>, user: UserHandle) {
        super.onPackagesUnsuspended(packageNames, user)
        applyPackageUpdates(packageNames, user, UpdateType.ADD)
    }

    override fun onShortcutsChanged(packageName: String, shortcuts: List<ShortcutInfo>, user: UserHandle) {
        super.onShortcutsChanged(packageName, shortcuts, user)
        // With the flag off, shortcut changes are dropped rather than batched.
        if (FeatureFlags.shortcutHostEnabled) {
            pendingKeys = pendingKeys ?: ShortcutKeyList()
            // A delivery is posted only when add returns true and the list then holds one key,
            // i.e. for the first key of a batch; changes for a and then b 300 ms later reach the
            // listener together about 1000 ms after a.
            if (pendingKeys!!.add(ShortcutKey(packageName, launcher.userProfiles.serialOf(user))) && pendingKeys!!.size == 1) {
                Handler().postDelayed({
                    // The batch is cleared even when no listener is set, so keys are not carried
                    // into the next batch.
                    pendingKeys?.let { listener?.onPendingKeysReady(it) }
                    pendingKeys = null
                }, 1000)
            }
        }
    }

    fun setIgnoreNextAvailable(value: Boolean) {
        ignoreNextAvailable = value
    }

    fun getShortcutConfigItems(packageUser: PackageUser?, iconLoader: IconLoader): List<ItemInfo> {
        val pm = context.packageManager
        // The profile path lists config activities per user through LauncherApps; the other path
        // asks PackageManager for ACTION_CREATE_SHORTCUT activities and serves only the current
        // user.
        return if (FeatureFlags.profileShortcutsEnabled) {
            val currentUser = launcher.userProfiles.userHandle
            buildList {
                val packageName = packageUser?.packageName
                // A null packageUser means every profile and every package; a packageUser whose
                // user is null gives no users and so an empty result.
                val users = if (packageUser == null) {
                    launcher.userProfiles.profiles
                } else {
                    packageUser.user?.let { listOf(it) } ?: emptyList()
                }
                users.forEach { user ->
                    val isCurrentUser = currentUser == user
                    // The index is the position within one user's list, so it restarts at 0 for
                    // each profile, and filtered entries leave gaps.
                    launcherApps.getShortcutConfigActivityList(packageName, user).forEachIndexed { index, it ->
                        /* Consider low targetSDKs (< 26) only for our profile */
                        if (isCurrentUser || it.applicationInfo.targetSdkVersion >= 26) {
                            add(ShortcutItem.LauncherShortcutItem(launcher, it, index, iconLoader))
                        }
                    }
                }
            }
        } else {
            // Any packageUser naming another user, including a null user, gets nothing on this
            // path.
            if (packageUser != null && packageUser.user != launcher.userProfiles.userHandle) {
                return emptyList()
            }
            buildList {
                // The index counts every resolved activity, including those filtered out below, so
                // one package's items can carry non-consecutive indices such as 2 and 5.
                pm.queryIntentActivities(Intent(Intent.ACTION_CREATE_SHORTCUT), 0).forEachIndexed { index, it ->
                    if (packageUser == null || packageUser.packageName == it.activityInfo.packageName) {
                        add(ShortcutItem.ActivityShortcutItem(launcher, it.activityInfo, pm, index, iconLoader))
                    }
                }
            }
        }
    }
}
