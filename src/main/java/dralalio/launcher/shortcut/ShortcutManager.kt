/*
 * Loads app shortcuts into the database's shortcut table, pins and unpins them, and builds the
 * shortcut lists shown for an app, a shortcut or a Sesame item. Loading is driven by onTick, which
 * calls loadShortcuts; the in-memory shortcutsLoaded guard and two preference flags decide whether
 * nothing runs, a change check runs or loadAllNsc reloads everything, and the reset and toggle
 * methods clear those values before calling loadShortcuts again. Pinning and unpinning go through
 * setPinnedState into changeShortcutPinnedState, which either asks launcherApps to pin or edits
 * the stored rows and then finishes a PinResultSink. Shortcuts created by config activities use
 * request code 5402 on both requestPin routes, and onActivityResult handles that code. Sesame
 * shortcuts are passed to sesameSource.
 */
package dralalio.launcher.shortcut

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import android.widget.Toast

import androidx.core.content.edit

import dralalio.launcher.widget.ActivityObserver
import weather.AppShortcutsCallback
import weather.AppSource
import weather.ErrorReporter
import weather.Logger
import weather.EventListenerBase
import weather.AppItem
import weather.ItemInfo
import weather.ItemOperation
import weather.PackageUser
import weather.ShortcutKey
import weather.TickListener
import weather.logException
import weather.reportException

import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.sesame.SesameManager
import dralalio.launcher.sesame.SesameShortcutItem
import dralalio.launcher.sesame.SesameActionConfigInfo
import dralalio.launcher.util.AppLauncher.getPinItemRequest
import dralalio.launcher.util.AppLauncher.isDefaultLauncher
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ShortcutKeyList
import dralalio.launcher.util.FeatureFlags as Flags

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

/**
 * The values 4 and 9 passed to EventListenerBase are the same change codes that onShortcutsChanged
 * and setItemPriority compare against.
 */
class ShortcutManager(val launcher: CoreComponent,
                      private val launcherApps: AppShortcutsCallback,
                      private val sesameSource: SesameManager) :
        EventListenerBase(arrayOf(4, 9)), TickListener,
        ActivityObserver.Observer, AppShortcutsCallback.Listener {

    /**
     * In-memory guard for loadShortcuts. It starts false on every new instance, becomes true once
     * launcherApps has host permission, and only resetShortcuts, setAppShortcutsReset and
     * toggleLegacy set it back to false.
     */
    private var shortcutsLoaded: Boolean = false

    /**
     * Holds three boolean keys: N_SHORTCUTS_INITIALIZED for the LauncherApps mode,
     * BP_APP_SHORTCUTS_INITIALIZED for the legacy mode, and KEY_LEGACY_SHORTCUTS, which chooses
     * between the two modes.
     */
    private val prefs: SharedPreferences = launcher.preferences

    /**
     * The instance registers itself with resume ticks, the activity observer, the pinned items and
     * launcherApps while it is being constructed, so callbacks such as onTick can arrive as soon
     * as construction returns.
     */
    init {
        launcher.activityObserver.resumeTicks.observe(this)
        launcher.activityObserver.observe(this)
        launcher.pinnedItems.addListener(this)
        launcherApps.setListener(this)
    }

    /**
     * Runs inside the caller's scope. The first route leaves the pin to launcherApps. The second
     * route edits the database on the IO dispatcher, collects the result in a PinResultSink and
     * calls finish() after returning from withContext, so finish runs in the launching context.
     */
    private fun changeShortcutPinnedState(scope: CoroutineScope, item: ShortcutInfoItem, isPinned: Boolean) {
        scope.launch {
            if (launcher.userProfiles.isCurrentUser(item.getOwner().user) && Flags.shortcutBroadcast) {
                // Main user with the flag set: update the pinned state through the shortcut store
                withContext(Dispatchers.IO) {
                    launcherApps.pinShortcut(item.getOwner(), item.shortcutId, isPinned)
                }
            } else {
                // Otherwise update the stored shortcut data and hand the result queue on
                withContext(Dispatchers.IO) {
                    // The queue is created before the try, so it is returned and finished even
                    // when a database call throws; only the logging marks that failure.
                    val queue = PinResultSink(launcher)
                    val mapper = ShortcutMapper(launcher)
                    val shortcutDao = launcher.database.shortcutDao

                    try {
                        if (isPinned) {
                            // Pin the shortcut by enabling its pin state
                            shortcutDao.getById(id = item.getModel().id)?.run {
                                mapper.setPinned(this, isPinned)
                                shortcutDao.update(this)
                                queue.add(item = item)
                            }
                        } else {
                            // Unpin: update the operation records and delete the stored shortcut
                            item.getModel().run {
                                // The deletes run in order: feed item, then custom icons, then the
                                // row. If an earlier call throws, the later deletes and
                                // queue.remove are skipped.
                                launcher.database.run {
                                    appDao.deleteFeedItem(id, type)
                                    customIconDao.deleteIcons(id, type)
                                    shortcutDao.deleteById(id)
                                }
                                // Inside run, this is the model from getModel(), not the
                                // ShortcutInfoItem, so the queue is given the model.
                                queue.remove(operation = this)
                            }
                        }
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }

                    queue
                }.finish()
            }
        }
    }

    /**
     * Replaces the stored app shortcuts with the ones currently published by the installed apps.
     */
    private fun loadAllNsc() {
        // Deletes every stored row of type 0, fetches the current shortcuts, and inserts them as
        // new entities. initialized is set only after a successful insert, and markInitialized
        // then sets the flag for whichever mode is active.
        launcher.launch {
            var initialized = false
            withContext(Dispatchers.IO) {
                val mapper = ShortcutMapper(launcher)
                val dao = launcher.database.shortcutDao
                try {
                    val ids = dao.getIdsByType(0)
                    if (ids.isNotEmpty()) {
                        // The feed placements (item type 2) are deleted before the rows, so if
                        // that throws, the rows are never deleted.
                        ids.forEach { id -> launcher.database.appDao.deleteFeedItem(id, 2) }
                        dao.deleteByIds(ids)
                    }
                } catch (e: Exception) {
                    e.logException()
                    // Leaving here keeps initialized false, so no preference flag changes.
                    // loadShortcuts has already set shortcutsLoaded, so later ticks do not retry.
                    return@withContext
                }

                // The mode is read again at this point. In LauncherApps mode, the shortcuts of
                // every user profile are flattened into one list. In legacy mode, they are parsed
                // for all activities.
                val fullShortcuts = if (useLauncherAppsShortcuts()) {
                    launcher.userProfiles.profiles.flatMap { launcherApps.getShortcutsForUser(it) }
                }
                else {
                    ShortcutParser.getShortcutsForAllActivities(launcher)
                }

                val entities = fullShortcuts.map { mapper.createEntity(it, false) }
                try {
                    dao.insertAll(entities)
                } catch (e: Exception) {
                    return@withContext
                }
                initialized = true
            }
            // Runs after the IO block has returned, on the context that launched it.
            markInitialized(initialized)
        }
    }

    /**
     * If sesameSource cannot create an app shortcut, the call falls through to the three-argument
     * overload in a coroutine. An already pinned shortcut is reported rather than pinned again.
     * Otherwise the stored row is looked up by package, shortcut id and user id, and then pinned.
     */
    fun pinSesameShortcut(shortcut: SesameShortcut, action: ShortcutAction, appSource: AppSource? = null) {
        val appShortcut = sesameSource.createShortcut(launcherApps, shortcut)
        if (appShortcut != null) {
            if (appShortcut.isPinned) {
                RuntimeException("Shortcut is already pinned").reportException(launcher.context)
            } else {
                launcher.launch {
                    val pinned = withContext(Dispatchers.IO) {
                        val entity = launcher.database.shortcutDao
                                .findByTypeAndShortcutId(appShortcut.packageName, appShortcut.id, appShortcut.userId)
                        entity?.let { ShortcutInfoItem(launcher, it) }
                    }

                    // With no stored row there is no item, and nothing is added.
                    if (pinned != null) {
                        pinItem(pinned)
                    }
                }
            }
        }
        else {
            launcher.launch {
                // This overload takes appSource before action, so the argument order differs from
                // the caller's.
                pinSesameShortcut(shortcut, appSource, action)
            }
        }
    }

    private fun pinItem(item: ShortcutInfoItem) {
        // Pinning passes isPinned true, whereas removeItem passes false.
        setPinnedState(item, true)
    }

    private fun isNsInitialized(): Boolean {
        // Defaults to false, so with Flags.LAUNCHER_SHORTCUTS on and no stored value the first loadShortcuts
        // runs the full reload instead of CheckShortcutsChangedTask.
        return prefs.getBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
    }

    /**
     * The androidx edit extension applies the change without committing it synchronously. The
     * value is visible to later reads through prefs at once.
     */
    private fun setNsInitialized(value: Boolean) {
        prefs.edit {
            putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", value)
        }
    }

    /**
     * Only true is acted on, so a failed load never clears an existing flag. The key is chosen by
     * the mode that is current when the load finishes.
     */
    private fun markInitialized(value: Boolean) {
        if (value) {
            if (useLauncherAppsShortcuts()) {
                setNsInitialized(true)
            }
            else {
                setAppShortcutsInitialized(true)
            }
        }
    }

    /**
     * In LauncherApps mode, a set flag leads to a CheckShortcutsChangedTask and a cleared flag
     * leads to a full reload. In legacy mode, a full reload runs only when the app-shortcuts flag
     * is false.
     */
    private fun loadShortcuts() {
        // onTick calls this on every tick, so the flag makes the load happen once until a reset.
        // If launcherApps is not loadable yet, the flag stays false and the next tick tries
        // again.
        if (shortcutsLoaded) return

        if (launcherApps.hasHostPermission()) {
            if (useLauncherAppsShortcuts()) {
                if (isNsInitialized()){
                    // The task is created with this manager and launcherApps; no reference to it
                    // is kept here.
                    CheckShortcutsChangedTask(launcher, this, launcherApps)
                }
                else {
                    loadAllNsc()
                }
            }
            else if (!isAppShortcutsInitialized()) {
                loadAllNsc()
            }

            // This is set as soon as the work is started, not when the asynchronous load ends, so
            // a load that fails is not started again by later ticks.
            shortcutsLoaded = true
        }
    }

    private fun setAppShortcutsInitialized(value: Boolean) {
        prefs.edit {
            putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", value)
        }
    }

    /**
     * launcher.launch creates the outer coroutine, and changeShortcutPinnedState launches a child
     * inside its scope.
     */
    private fun setPinnedState(item: ShortcutInfoItem, isPinned: Boolean) {
        launcher.launch {
            changeShortcutPinnedState(this, item, isPinned)
        }
    }

    /**
     * The default is true, unlike the LauncherApps flag. For example, with
     * Flags.LAUNCHER_SHORTCUTS off and nothing stored, loadShortcuts skips loadAllNsc until
     * setAppShortcutsReset or toggleLegacy writes false.
     */
    private fun isAppShortcutsInitialized(): Boolean {
        return prefs.getBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", true)
    }

    /**
     * Permission results are not handled here; false leaves them to other observers.
     */
    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        return false
    }

    /**
     * Nothing of the shortcuts depends on the activity in front, so a pause changes nothing here.
     */
    override fun onPause() = Unit

    /**
     * Three outcomes are possible. When the launcher is not the default launcher, a long toast is
     * shown. Otherwise the shortcut's short label is fetched on the IO dispatcher and shown in a
     * short toast. Any item outside the checked type and flags case goes to ErrorReporter.
     */
    fun showShortcutErrorMessage(item: ShortcutInfoItem) {
        val context = launcher.context
        // The specific toasts are shown only when type is 0, bit 0x20 of flags is clear and
        // Flags.LAUNCHER_SHORTCUTS is on. Every other case falls through to the generic report below.
        if (item.type == 0 && (item.flags and 0x20) != 0x20 && Flags.LAUNCHER_SHORTCUTS) {
            if (!context.isDefaultLauncher()) {
                Toast.makeText(context, context.getString(R.string.error_shortcut_not_default), Toast.LENGTH_LONG).show()
            } else {
                val owner = item.getOwner()
                val shortcutId = item.shortcutId
                launcher.launch {

                    val label = withContext(Dispatchers.IO) {
                        launcherApps.getShortcut(owner.packageName, owner.user, shortcutId)?.shortLabel
                    }
                    // A null or empty label falls back to the "app not available" string. For
                    // example, if getShortcut returns null, label is null and the fallback text is
                    // shown.
                    Toast.makeText(context, label.takeIf { !it.isNullOrEmpty() } ?: context.getString(R.string.error_app_not_available), Toast.LENGTH_SHORT).show()
                }
            }

            return
        }

        ErrorReporter.report(context, R.string.error_shortcut_not_available)
    }

    /**
     * Running the shortcut is left entirely to sesameSource.
     */
    fun onShortcutTapped(shortcut: SesameShortcut) {
        sesameSource.runShortcut(shortcut)
    }

    fun onIntentReceived(launchIntent: Intent) {
        sesameSource.launchIntent(launchIntent)
    }

    /**
     * Only the LauncherApps flag is cleared. In legacy mode, the following loadShortcuts reloads
     * only if the app-shortcuts flag is already false.
     */
    fun resetShortcuts() {
        setNsInitialized(false)
        shortcutsLoaded = false
        loadShortcuts()
    }

    /**
     * Returns false only for other request codes. Any result for 5402 is consumed and returns
     * true, including a cancel or missing data, which do nothing.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // 5402 is the request code used when asking an app to create a shortcut
        if (requestCode != 5402) return false

        if (resultCode == Activity.RESULT_OK && data != null) {
            // With PIN_REQUESTS on and a PinItemRequest in the data, the result is fully handled
            // in this branch. The legacy path runs only when the flag is off or no request is
            // found.
            if (Flags.PIN_REQUESTS) {
                val itemRequest = data.getPinItemRequest()
                if (itemRequest != null) {
                    // Only a valid shortcut request is accepted. A failed accept() shows a
                    // pin-failed report, and an invalid request or one of another type is reported
                    // as an exception.
                    if (itemRequest.requestType == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT && itemRequest.isValid) {
                        if (!itemRequest.accept()) {
                            ErrorReporter.reportPinFailed(launcher.context)
                        }
                    }
                    else {
                        IllegalArgumentException("Pin item request invalid. Type: ${itemRequest.requestType}, isValid: ${itemRequest.isValid}").reportException(launcher.context)
                    }

                    return true
                }
            }

            // Legacy pin handling

            createAndPinLegacyShortcut(data)
        }

        return true
    }

    /**
     * This is the unpin counterpart of pinItem and takes the same route through setPinnedState.
     */
    fun removeItem(item: ShortcutInfoItem) {
        setPinnedState(item, false)
    }

    /**
     * For an AppItem, the result is the pinned header shortcut, then the section's children, then
     * the stored shortcuts, with Sesame shortcuts after them when that branch applies. For
     * example, header S, children [A, B] and stored [C] give [S, A, B, C].
     */
    fun getShortcutsFor(item: ItemInfo): List<ItemInfo> {
        val pinnedItems = launcher.pinnedItems
        val purchased = launcher.purchaseHelper.getPurchaseStatus().isPro

        if (item is AppItem) {
            val appTarget = item.componentInfo
            val userSerial = launcher.userProfiles.serialOf(appTarget.user)
            val database = launcher.database
            // Sesame shortcuts are added only when integration is active, a purchase exists and
            // the app belongs to the current user. Otherwise only database rows are used.
            val result: List<ItemInfo> = if (sesameSource.isIntegrationActive && purchased && launcher.userProfiles.isCurrentUser(appTarget.user)) {
                val shortcuts: List<ItemInfo> = try {
                    val items = database.shortcutDao.getByPackageAndClass(appTarget.packageName, appTarget.className, userSerial)
                    items.map { entity -> ShortcutInfoItem(launcher, entity) }
                }
                catch (e: Exception) {
                    e.logException()
                    emptyList()
                }

                val sesameShortcuts = sesameSource.getAppShortcuts(appTarget.component)
                // When the query fails or finds nothing, only the Sesame shortcuts are returned.
                if (shortcuts.isNotEmpty()) shortcuts + sesameShortcuts else sesameShortcuts
            }
            else {
                try {
                    val items = database.shortcutDao.getByPackageAndClass(appTarget.packageName, appTarget.className, userSerial)
                    items.map { entity -> ShortcutInfoItem(launcher, entity) }
                }
                catch (e: Exception) {
                    e.logException()
                    emptyList()
                }
            }

            // Without a purchase, the pinned header and section entries are left out.
            if (!purchased) {
                return result
            }

            val header = pinnedItems.getHeader(item.getId(), true)
            val tail = pinnedItems.getSection(item, true)
            val resultList = mutableListOf<ItemInfo>()
            header?.shortcut?.let { s -> resultList.add(s) }
            tail?.children?.let { list -> resultList.addAll(list)}
            resultList.addAll(result)
            return resultList
        }
        else if (item is ShortcutInfoItem) {
            // For a stored shortcut, only its pinned header and section entries are listed, and
            // none without a purchase.
            if (!purchased) return emptyList()

            val header = pinnedItems.getHeader(item.getId(), true)
            val tail = pinnedItems.getSection(item, true)
            val resultList = mutableListOf<ItemInfo>()
            header?.shortcut?.let { s -> resultList.add(s) }
            tail?.children?.let { list -> resultList.addAll(list)}
            return resultList
        }
        else if (item is SesameShortcutItem) {
            // Sesame items need no purchase: each of their other actions becomes one config entry.
            return item.otherActions.map { action -> SesameActionConfigInfo(launcher, item.shortcut, action) }
        }

        return emptyList()
    }

    /**
     * List updates from the pinned items are ignored here.
     */
    override fun onListsUpdated(appList: List<ItemInfo>, addedItems: List<ItemInfo>, removedItems: List<ItemInfo>) {
    }

    /**
     * Called on every resume tick. The guard in loadShortcuts keeps this to one load.
     */
    override fun onTick(ticks: Long) {
        loadShortcuts()
    }

    fun setAppShortcutsReset() {
        // With Flags.LAUNCHER_SHORTCUTS, loadShortcuts never reads the app-shortcuts key, so clearing it
        // would have no effect.
        if (useLauncherAppsShortcuts()) return

        // The in-memory guard is cleared too, so that loadShortcuts starts the legacy reload now
        // if launcherApps has host permission.
        setAppShortcutsInitialized(false)
        shortcutsLoaded = false
        loadShortcuts()
    }

    /**
     * Whether shortcuts come from LauncherApps. Where the system has them, the "legacyshortcuts"
     * command can switch to the legacy app shortcuts, which are parsed from the apps' manifests.
     */
    private fun useLauncherAppsShortcuts(): Boolean =
        Flags.LAUNCHER_SHORTCUTS && !prefs.getBoolean(KEY_LEGACY_SHORTCUTS, false)

    /**
     * Switches between the LauncherApps shortcuts and the legacy app shortcuts, and loads all app
     * shortcuts again the chosen way.
     */
    fun toggleLegacy() {
        // The legacy key is flipped from its current value. Both initialized flags are then
        // cleared, so the mode now in effect runs loadAllNsc, which replaces all stored type-0
        // rows.
        prefs.edit {
            putBoolean(KEY_LEGACY_SHORTCUTS, !prefs.getBoolean(KEY_LEGACY_SHORTCUTS, false))
        }
        setNsInitialized(false)
        setAppShortcutsInitialized(false)
        shortcutsLoaded = false
        loadShortcuts()
    }

    /**
     * Builds and stores a pinned shortcut from a legacy create-shortcut result on the IO
     * dispatcher, then finishes the sink in the launching context. The sink is finished in every
     * case, even when it is empty.
     */
    fun createAndPinLegacyShortcut(data: Intent) {
        launcher.launch {
            val pinResult = withContext(Dispatchers.IO) {
                val sink = PinResultSink(launcher)
                // The extra is only checked for presence. When it is missing, an empty sink is
                // returned and nothing is stored.
                val uncheckedIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT) as Intent?
                if (uncheckedIntent == null) {
                    return@withContext sink
                }

                val dao = launcher.database.shortcutDao
                val mapper = ShortcutMapper(launcher)
                try {
                    val shortcut = mapper.fromInstallIntent(data)
                    mapper.setPinned(shortcut, true)
                    dao.insert(shortcut)
                    // The row id is read back by packageName and timeStamp after the insert. A
                    // missing id throws into the catch below, and then nothing is added to the sink.
                    val id = dao.findIdByPackageAndTimeStamp(shortcut.packageName, shortcut.timeStamp)
                            ?: throw IllegalStateException("id is null")
                    // The id read back is stored on the entity, so the ShortcutInfoItem carries
                    // the row id.
                    shortcut.id = id
                    sink.add(ShortcutInfoItem(launcher, shortcut))
                } catch (e: Exception) {
                    ErrorReporter.showException(e)
                }

                sink
            }

            pinResult.finish()
        }
    }

    /**
     * Undoes setItemPriority for removed persistable shortcuts: code 4 unpins from the app
     * collection and code 9 unpins from the shortcut collection, each only when the item is pinned
     * there.
     */
    fun onShortcutsChanged(changes: Int, item: ItemInfo) {
        if (item is ShortcutInfoItem && item.isPersistable) {
            if (changes == 4 && launcher.pinnedItems.appCollection.isPinned(item)){
                launcher.pinnedItems.appCollection.unpin(item)
            }

            if (changes == 9 && launcher.pinnedItems.shortcutCollection.isPinned(item)) {
                launcher.pinnedItems.shortcutCollection.unpin(item)
            }
        }
    }

    fun getShortcutIntent(appId: PackageUser): Intent? {
        return sesameSource.getAppConfigIntent(appId)
    }

    /**
     * Starts an UpdateShortcutTask for the pending keys; no reference to it is kept.
     */
    override fun onPendingKeysReady(keys: ShortcutKeyList<ShortcutKey>) {
        UpdateShortcutTask(launcher, launcherApps, keys, false)
    }

    /**
     * A settings reset changes nothing here; the shortcut flags are cleared only by the reset and
     * toggle methods.
     */
    fun onSettingsReset() {
    }

    /**
     * A Sesame shortcut is pinned with its first action, and first() throws NoSuchElementException
     * when it has none. A ShortcutItem is only requested if the activity reference is still alive.
     * Any other type throws SwitchCaseException.
     */
    fun onItemSelected(item: ItemInfo) {
        when (item) {
            is SesameShortcutItem -> pinSesameShortcut(item.shortcut, item.shortcut.actions.first())
            is SesameActionConfigInfo -> pinSesameShortcut(item.shortcut, item.action)
            is ShortcutInfoItem -> pinItem(item)
            is ShortcutItem -> launcher.activityObserver.withActivity { ref ->
                ref.get()?.let { activity ->
                    requestPin(activity, item)
                }
            }
            else -> throw SwitchCaseException(item.toString())
        }
    }

    /**
     * Config items from launcherApps always come first. With Sesame integration active, they are
     * followed by Sesame app shortcuts and by stored shortcuts that getOtherUserShortcuts returns
     * for the current user's serial. Otherwise they are followed by unpinned stored shortcuts.
     */
    fun collectAllShortcuts(iconLoader: IconLoader): List<ItemInfo> {
        val appComponents = launcherApps.getShortcutConfigItems(null, iconLoader)
        return if (sesameSource.isIntegrationActive) {
            val sesameShortcuts = sesameSource.appShortcuts

            val shortcuts: List<ItemInfo> = try {
                val items = launcher.database.shortcutDao.getOtherUserShortcuts(launcher.userProfiles.serialOf(launcher.userProfiles.userHandle))
                items.map { entity -> ShortcutInfoItem(launcher, entity) }
            }
            catch (e: Exception) {
                e.logException()
                emptyList()
            }

            // The order is config items, then Sesame app shortcuts, then stored shortcuts. A failed
            // query empties only the last part.
            appComponents + sesameShortcuts + shortcuts
        }
        else {
            // The database is not queried until launcherApps reports it is loadable.
            val shortcuts: List<ItemInfo> = if (launcherApps.hasHostPermission()) {
                try {
                    val items = launcher.database.shortcutDao.getUnpinnedShortcuts()
                    items.map { entity -> ShortcutInfoItem(launcher, entity) }
                } catch (e: Exception) {
                    e.logException()
                    emptyList()
                }
            }
            else {
                emptyList()
            }

            appComponents + shortcuts
        }
    }

    fun requestPin(activity: Activity, item: ShortcutItem) {
        // The IntentSender route is used only for config-activity items belonging to a user other
        // than the current one, when PIN_REQUESTS is on. Both routes use 5402, so onActivityResult
        // receives the outcome.
        if (Flags.PIN_REQUESTS && !launcher.userProfiles.isCurrentUser(item.component.user)
                && item is ShortcutItem.LauncherShortcutItem) {
            // A SendIntentException is reported as no activity being available, just like a
            // missing activity on the intent route.
            val sender = launcherApps.getShortcutConfigIntent(item.launcherInfo)
            try {
                activity.startIntentSenderForResult(sender, 5402, null, 0, 0, 0)
            } catch (e: IntentSender.SendIntentException) {
                ErrorReporter.reportNoActivity(activity)
            }

            return
        }

        // The create-shortcut intent targets the config activity directly. Exceptions other than
        // the two caught here propagate to the caller.
        val intent = Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(item.component.component)
        try {
            activity.startActivityForResult(intent, 5402)
        }
        catch (ignored: ActivityNotFoundException) {
            ErrorReporter.reportNoActivity(activity)
        }
        catch (e: SecurityException) {
            e.reportException(activity)
        }
    }

    /**
     * Updated items go through setItemPriority first, then removed ones through
     * onShortcutsChanged, with the same change code for both.
     */
    fun onItemsUpdated(changesMade: Int, items: MutableList<ItemInfo>?, filtered: MutableList<ItemInfo>?, updated: Collection<ItemInfo>, removed: Collection<ItemInfo>) {
        for (item in updated) {
            setItemPriority(changesMade, item)
        }

        for (item in removed) {
            onShortcutsChanged(changesMade, item)
        }
    }

    /**
     * When user is null, the current user's handle is used. The result is whatever
     * launcherApps.startShortcut returns.
     */
    fun startShortcut(packageName: String, shortcutId: String, sourceBounds: Rect?, options: Bundle?, user: UserHandle?): Boolean {
        return launcherApps.startShortcut(packageName, shortcutId, sourceBounds, options, user ?: launcher.userProfiles.userHandle)
    }

    /**
     * Pins persistable shortcuts into the collection that matches the change code: 9 for
     * shortcuts, 4 for apps. Each check is made first, so an item is never pinned twice.
     */
    fun setItemPriority(changesMade: Int, item: ItemInfo) {
        if (item is ShortcutInfoItem && item.isPersistable) {
            if (changesMade == 9) {
                val isPinned = launcher.pinnedItems.shortcutCollection.isPinned(item)
                if (!isPinned) {
                    launcher.pinnedItems.shortcutCollection.pin(item)
                }
            }

            if (changesMade == 4 && !launcher.pinnedItems.appCollection.isPinned(item)) {
                launcher.pinnedItems.appCollection.pin(item)
            }
        }
    }

    /**
     * Holds the preference key that useLauncherAppsShortcuts reads and toggleLegacy flips.
     */
    private companion object {
        const val KEY_LEGACY_SHORTCUTS = "dralalio.launcher.key.LEGACY_SHORTCUTS"
    }
}
