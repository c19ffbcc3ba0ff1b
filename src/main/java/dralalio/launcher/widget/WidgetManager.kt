/*
 * Adds app widgets to the home screen and builds their views through the launcher's widget host. A
 * creation request first allocates an id and tries to bind it. When binding needs the user's
 * permission, or the provider needs configuring or a replace question, the request is parked in
 * pendingRequest and shown in an activity, and onActivityResult later finishes it or releases its
 * ids. Finished widgets are written to the database on the IO dispatcher, then added to the
 * launcher model and the screen is refreshed. onPause passes false to the host's setHostVisible,
 * and every resume tick passes true again.
 */
package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.os.UserManager
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.savesystem.Database
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.SwitchCaseException
import weather.PinnedItems
import weather.AppSource
import weather.UserProfiles
import weather.ItemChangeBatch
import weather.Sanitizer
import weather.ItemInfo
import weather.Logger
import weather.PackageUser
import weather.TickListener
import weather.WidgetItemInfo
import weather.LoadingHandle
import weather.WidgetConsumer
import dralalio.launcher.util.EntityException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class WidgetManager(private val core: LauncherImpl) : ActivityObserver.Observer, TickListener {
    private val context: Context = core.context
    private val userProfiles: UserProfiles = core.userProfiles
    private val pinnedItems: PinnedItems = core.pinnedItems
    private val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
    private val widgetHost: LauncherWidgetHost = LauncherWidgetHost(core)
    /**
     * The one request waiting for an activity or an activity result, or null when none is in
     * flight; showPendingRequest and onActivityResult read and clear it.
     */
    private var pendingRequest: WidgetRequest? = null

    /**
     * Registers as an activity observer and as a resume-tick listener, which is what delivers the
     * onPause, onActivityResult and onTick callbacks below.
     */
    init {
        core.activityObserver.observe(this)
        core.activityObserver.resumeTicks.observe(this)
    }

    override fun onPause() {
        setHostListening(false)
    }

    /**
     * Permission results are never handled here; false reports them as not consumed.
     */
    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        return false
    }

    /**
     * Returns true for the codes this class owns (5397, 5398, 5401) and false for any other. For
     * 5397 and 5398 the result is checked against pendingRequest; for 5401 the pending request is
     * only dropped.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != 5397 && requestCode != 5398) {
            if (requestCode != 5401) {
                return false
            }
            pendingRequest = null
        } else {
            val request = pendingRequest
            if (request != null) {
                pendingRequest = null
                // A missing intent or extra yields -1, which the check below treats as a failure.
                val widgetId = data?.getIntExtra("appWidgetId", -1) ?: -1
                // The id is kept only when the result is OK, echoes the requested id and the holder
                // is still valid; otherwise the ids are released.
                // The result is read first, so nothing is added or configured unless it is kept.
                if (widgetId == -1 || request.widgetId != widgetId || resultCode != Activity.RESULT_OK || (request.holder != null && !request.holder.isValid)) {
                    // The requested id is always deleted, and the returned id too when it differs:
                    // requested 42 and returned -1 deletes 42, and deleteAppWidgetId then skips
                    // the -1.
                    deleteAppWidgetId(request.widgetId)
                    if (request.widgetId != widgetId) {
                        deleteAppWidgetId(widgetId)
                    }
                    return true
                }
                // 5397 answers the configure screen, so the widget is added as is; 5398 answers
                // the bind screen and may still need the configure step.
                if (requestCode == 5397) {
                    addWidgetItem(request.widgetId, request.providerInfo, request.holder, request.itemInfo)
                } else if (requestCode == 5398) {
                    if (request.providerInfo.configure == null || !request.isConfigAllowed) {
                        addWidgetItem(request.widgetId, request.providerInfo, request.holder, request.itemInfo)
                    } else {
                        // Binding was granted, the provider still needs to be configured
                        pendingRequest =
                                WidgetRequest(5397, request.widgetId, request.providerInfo, request.holder, request.isConfigAllowed, request.itemInfo)

                        // The configure screen is started from the activity that delivered this
                        // result.
                        showPendingRequest(activity)
                    }
                }
            }
        }
        return true
    }

    override fun onTick(currentTime: Long) {
        setHostListening(true)
    }

    /**
     * Only the first widget in the model is changed, and passing its current alignment does
     * nothing. Memory and screen are updated first; the database write follows on the IO
     * dispatcher, and a failure there is only logged.
     */
    fun updateHomeWidgetAlignment(alignment: Int) {
        val widget = core.launcherModel.getWidgets().firstOrNull()
        if (widget != null && widget.alignment != alignment) {
            widget.alignment = alignment
            core.launcherScreen.refresh()
            core.launch {
                withContext(Dispatchers.IO) {
                    try {
                        core.database.widgetDao.setAlignment(widget.itemInfo.id, alignment)
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }
                }
            }
        }
    }

    fun addHostListener(listener: LauncherWidgetHost.ProvidersChangedListener) {
        widgetHost.addListener(listener)
    }

    fun removeHostListener(listener: LauncherWidgetHost.ProvidersChangedListener) {
        widgetHost.removeListener(listener)
    }

    /** The app widget host that the widgets of the home screen are shown through. */
    fun host(): LauncherWidgetHost = widgetHost

    /**
     * Drops every widget this launcher hosts: the host's app widget ids are deleted and its views
     * released.
     */
    fun clear() {
        widgetHost.deleteHost()
        widgetHost.clearViews()
    }

    /**
     * Unlike clear, no ids are deleted: the host only stops listening and its views are cleared.
     */
    fun release() {
        widgetHost.stopListening()
        widgetHost.clearViews()
    }

    /**
     * -1 is this code's marker for no id and is skipped; every other id goes to the host.
     */
    fun deleteAppWidgetId(widgetId: Int) {
        if (widgetId != -1) {
            widgetHost.deleteAppWidgetId(widgetId)
        }
    }

    /**
     * Uses every default of requestCreateWidget, so with no activity given any prompt waits for
     * observeCurrentActivity.
     */
    fun bindProviderInfo(providerInfo: AppWidgetProviderInfo, itemInfo: WidgetItemInfo) {
        core.launch {
            requestCreateWidget(providerInfo, itemInfo)
        }
    }

    /**
     * The batch removal and both database deletes (the widget row, and deleteFeedItem with the
     * same id and 1) run on IO. A database error is only logged and the batch still commits. The
     * model is then told of the removal, and the app widget id is released last.
     */
    fun removeWidget(widget: LauncherWidget) {
        core.launch {
            val batch = ItemChangeBatch(core)
            withContext(Dispatchers.IO) {
                batch.remove(widget.itemInfo)
                try {
                    val database: Database = core.database
                    database.widgetDao.removeWidget(widget.itemInfo.id)
                    database.appDao.deleteFeedItem(widget.itemInfo.id, 1)
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
            batch.commit()
            // The home screen drops the widget's row.
            core.launcherModel.onItemsChanged(emptyList(), emptyList(), listOf(widget))
            deleteAppWidgetId(widget.widgetId)
        }
    }

    /**
     * Returns the first installed provider whose component equals the source's component, or null.
     * When the source names a packageUser, only that profile and package are searched.
     */
    fun findProviderInfo(source: AppSource): AppWidgetProviderInfo? {
        val installedProviders = getInstalledProviders(source.packageUser)
        for (provider in installedProviders) {
            if (source.component == provider.provider) {
                return provider
            }
        }
        return null
    }

    fun getCore(): LauncherImpl {
        return core
    }

    /**
     * With no user, collects the providers of every profile; with a user, asks that user's profile
     * and keeps only providers whose package matches. Open so a subclass can supply its own list.
     */
    protected open fun getInstalledProviders(user: PackageUser?): List<AppWidgetProviderInfo> {
        return if (user == null) {
            val list = ArrayList<AppWidgetProviderInfo>()
            for (profile in core.userProfiles.profiles) {
                list.addAll(appWidgetManager.getInstalledProvidersForProfile(profile))
            }
            list
        } else {
            val list = ArrayList<AppWidgetProviderInfo>(appWidgetManager.getInstalledProvidersForProfile(user.user))
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                val appWidgetProviderInfo = iterator.next()
                if (appWidgetProviderInfo.provider.packageName != user.packageName) {
                    iterator.remove()
                }
            }
            list
        }
    }

    /**
     * Whether the home screen shows a widget the user added.
     */
    fun hasCustomWidget(): Boolean {
        return core.launcherModel.getWidgets().isNotEmpty()
    }

    fun getCustomWidgetTitleRes(): Int {
        return if (hasCustomWidget()) R.string.pref_custom_widget_replace else R.string.pref_custom_widget_add
    }

    protected fun getAppWidgetManager(): AppWidgetManager {
        return appWidgetManager
    }

    /**
     * If the binder transaction is too large, the result is an empty list rather than the
     * providers gathered so far.
     */
    fun getAllProviders(): List<AppWidgetProviderInfo> {
        val widgetList = ArrayList<AppWidgetProviderInfo>()
        try {
            for (user in userProfiles.profiles) {
                widgetList.addAll(appWidgetManager.getInstalledProvidersForProfile(user))
            }
        } catch (e: TransactionTooLargeException) {
            return emptyList()
        }
        return widgetList
    }

    /**
     * There are three outcomes. With askReplace and a replacing item, a 5399 request asks the user
     * first. If the bind succeeds and no configure step is needed, the widget is added at once.
     * Otherwise a 5397 (configure) or 5398 (bind permission) request is parked and shown in the
     * given activity, or in the next available one.
     */
    fun requestCreateWidget(providerInfo: AppWidgetProviderInfo,
                            itemInfo: WidgetItemInfo,
                            isConfigAllowed: Boolean = true,
                            askReplace: Boolean = true,
                            holder: WidgetHolder? = null,
                            options: Bundle? = null,
                            activity: Activity? = null) {
        // The earlier request is only logged; it is overwritten below when this call parks a new
        // one.
        if (pendingRequest != null) {
            Logger.logException(RuntimeException("old pending request got thrown away"))
        }
        // An invalid holder ends the request before any id is allocated.
        if (holder != null && !holder.isValid) {
            return
        }
        val request: WidgetRequest
        if (askReplace && itemInfo.isReplacing) {
            // No id is allocated yet: widgetId stays -1 until the dialog's confirm button
            // re-issues the request.
            request = WidgetRequest(5399, providerInfo = providerInfo, holder = holder, isConfigAllowed = isConfigAllowed, itemInfo = itemInfo)
        } else {
            val provider = providerInfo.provider
            val widgetId = widgetHost.allocateAppWidgetId()
            val requestCode: Int
            if (appWidgetManager.bindAppWidgetIdIfAllowed(widgetId, provider, options)) {
                if (!isConfigAllowed || providerInfo.configure == null) {
                    addWidgetItem(widgetId, providerInfo, holder, itemInfo)
                    return
                }
                requestCode = 5397
            } else {
                // The user has to grant the bind permission first
                requestCode = 5398
            }
            request = WidgetRequest(requestCode, widgetId, providerInfo, holder, isConfigAllowed, itemInfo)
        }
        pendingRequest = request
        if (activity != null) {
            showPendingRequest(activity)
        } else {
            observeCurrentActivity()
        }
    }

    /**
     * Returns null in safe mode, when a flagged widget has no provider, or when the host gives no
     * view. The provider lookup works as follows: with flag 2 it stays null, with flag 1 it is
     * found by component, and otherwise the system is asked for the widget id's info.
     */
    fun createWidgetView(widget: LauncherWidget, holder: SectionHostView): LauncherAppWidgetHostView? {
        if (core.context.packageManager.isSafeMode) {
            return null
        }
        val providerInfo: AppWidgetProviderInfo? = if (widget.hasFlag(2)) {
            null
        } else if (widget.hasFlag(1)) {
            this.findProviderInfo(widget.widgetInfo)
        } else {
            appWidgetManager.getAppWidgetInfo(widget.widgetId)
        }
        // Flag repair runs only for widgets that have some flags set but not flag 2.
        if (!widget.hasFlag(2) && !widget.hasNoFlags()) {
            if (providerInfo == null) {
                val message = "Removing restored widget: id=" + widget.widgetId + " belongs to component " +
                        widget.widgetInfo + ", as the provider is null"
                return null
            }
            if (widget.hasFlag(1)) {
                // A new id is allocated and bound only while flag 16 is unset; 16 is ORed
                // into allocationFlags before the bind.
                if (!widget.hasFlag(16)) {
                    widget.widgetId = widgetHost.allocateAppWidgetId()
                    widget.allocationFlags = 16 or widget.allocationFlags
                    val hasBackupOptions = widget.hasFlag(32)
                    val options: Bundle? = if (hasBackupOptions) widget.intent?.extras else null
                    val appComponent = widget.widgetInfo
                    val bound = appWidgetManager.bindAppWidgetIdIfAllowed(widget.widgetId, appComponent.user, appComponent.component, options)
                    widget.intent = null
                    widget.setFlag(32, false)
                    // After a successful bind every flag is cleared. Flag 4 is set again when the
                    // provider has a configure activity and no backup options were applied. A
                    // failed bind leaves flags 1 and 16 set, so the placeholder is shown and no
                    // second id is allocated later.
                    if (bound) {
                        widget.clearFlags()
                        if (providerInfo.configure != null && !hasBackupOptions) {
                            widget.setFlag(4, true)
                        }
                    }
                }
            } else if (widget.hasFlag(4) && providerInfo.configure == null) {
                widget.clearFlags()
            }
        }
        val launcherHostView: LauncherAppWidgetHostView
        // Only a flag-free widget gets a real view. With a null provider the widget is removed
        // instead, posted to the holder's view so removal runs after this call returns.
        if (widget.hasNoFlags()) {
            if (providerInfo == null) {
                holder.itemView.post { removeWidget(widget) }
                return null
            }
            widget.applyProviderInfo(providerInfo)
            launcherHostView = widgetHost.createWidgetView(context, widget.widgetId, providerInfo) ?: return null
        } else {
            // Placeholder until the widget is ready
            launcherHostView = PlaceholderHostView(core)
        }
        // Real and placeholder views get the same setup: visible, focusable, tagged with the
        // widget, linked to the holder and with no padding.
        launcherHostView.visibility = View.VISIBLE
        launcherHostView.isFocusable = true
        launcherHostView.tag = widget
        launcherHostView.setWidgetViewHolder(holder)
        launcherHostView.setPadding(0, 0, 0, 0)
        return launcherHostView
    }

    private fun setHostListening(startListening: Boolean) {
        widgetHost.setHostVisible(startListening)
    }

    fun startListening() {
        widgetHost.startListening()
    }

    /**
     * Does nothing when no request is pending. For 5397 and 5398, pendingRequest is kept for
     * onActivityResult unless the launch fails; for 5399 and 5401 it is cleared here.
     */
    private fun showPendingRequest(activity: Activity) {
        val request = pendingRequest ?: return
        when (request.kind) {
            5397 -> {
                // requestCreateWidget and onActivityResult create 5397 only when configuring is
                // allowed, so this throws only for a request built otherwise.
                if (!request.isConfigAllowed) {
                    throw IllegalStateException("widget configuration not allowed")
                }
                if (!startConfigureActivity(activity, request.widgetId, request.kind)) {
                    pendingRequest = null
                }
            }
            5398 -> {
                val info = request.providerInfo
                // The bind screen gets the id, the provider component and its profile, and it
                // answers through onActivityResult with 5398.
                val intent = Intent("android.appwidget.action.APPWIDGET_BIND")
                        .putExtra("appWidgetId", request.widgetId)
                        .putExtra("appWidgetProvider", info.provider)
                        .putExtra("appWidgetProviderProfile", info.profile)
                try {
                    activity.startActivityForResult(intent, 5398)
                } catch (e: ActivityNotFoundException) {
                    Logger.showException(context, e)
                    pendingRequest = null
                }
            }
            5399 -> {
                pendingRequest = null
                // The request is cleared before the dialog opens; its confirm button re-issues the
                // request through requestCreateWidget with askReplace false.
                core.dialogManager.requestDialog(block = ReplaceFavoritesLambda(request, this, activity))
            }
            5401 -> {
                if (!request.isConfigAllowed) {
                    throw IllegalStateException("widget configuration not allowed")
                }
                startConfigureActivity(activity, request.widgetId, request.kind)
                pendingRequest = null
            }
            else -> throw SwitchCaseException(request.kind)
        }
    }

    /**
     * Any exception while starting the configure screen shows an error and returns false, so the
     * caller can drop the request.
     */
    private fun startConfigureActivity(activity: Activity, appWidgetId: Int, requestCode: Int): Boolean {
        try {
            widgetHost.startAppWidgetConfigureActivityForResult(activity, appWidgetId, 0, requestCode, null)
            return true
        } catch (e: Exception) {
            Logger.showError(context)
            return false
        }
    }

    private fun addWidgetItem(widgetId: Int, providerInfo: AppWidgetProviderInfo, holder: WidgetHolder?, itemInfo: WidgetItemInfo) {
        // An id of -1 makes require throw IllegalArgumentException before anything is stored.
        require(widgetId != -1) { "id invalid" }
        if (holder != null && !holder.isValid) {
            return
        }
        core.launch {
            completeAddWidget(itemInfo, providerInfo, widgetId, holder)
        }
    }

    /**
     * Stores a new widget bound to [widgetId] and adds it to the model. It starts at full width,
     * at the provider's minimum height (kept in dp), centred and with no flags. Blocks on the
     * database, so it runs off the main thread.
     */
    private fun addWidget(info: AppWidgetProviderInfo, widgetId: Int): LauncherWidget {
        val userManager = context.getSystemService(UserManager::class.java)
        // A null label falls back to the provider's class name.
        val label = info.loadLabel(context.packageManager) ?: info.provider.className
        // The height argument is the minimum height converted from px to dp and truncated: 301 px
        // at density 2.0 gives 150.
        val entity = WidgetEntity(
            0,
            info.provider.packageName,
            info.provider.className,
            userManager.getSerialNumberForUser(info.profile),
            System.currentTimeMillis(),
            widgetId,
            label,
            Sanitizer(core).sanitize(label),
            100,
            (info.minHeight / context.resources.displayMetrics.density).toInt(),
            0,
            0
        )
        // The insert returns the new row id, which replaces the 0 id in the copy handed to the
        // model.
        val id = core.database.widgetDao.insert(entity)
        val widget = LauncherWidget(core, entity.copy(id = id.toInt()))
        core.launcherModel.addWidget(widget)
        return widget
    }

    /**
     * The database insert moves to IO, while the model, screen and holder updates run on the
     * caller's dispatcher. Only EntityException is caught and shown; any other failure propagates
     * once finally has dismissed the loading handle.
     */
    private suspend fun CoroutineScope.completeAddWidget(
        onAdded: WidgetConsumer,
        info: AppWidgetProviderInfo,
        widgetId: Int,
        holder: WidgetHolder?,
    ) {
        val handle = LoadingHandle(core)
        try {
            val widget = withContext(Dispatchers.IO) {
                addWidget(info, widgetId)
            }
            // the loading handle is dismissed once the widget was added
            handle.dismiss()
            // onAdded is the request's WidgetItemInfo; it receives the finished widget before the
            // model is notified.
            onAdded.accept(widget)
            // The home screen shows the widget's row.
            core.launcherModel.onItemsChanged(listOf(widget), emptyList(), emptyList())
            core.launcherScreen.refresh()
            // The holder learns the id only after the widget is stored and shown.
            holder?.setWidgetId(widgetId)
        } catch(e : EntityException) {
            Logger.showException(context, e)
        } finally {
            // Also when adding failed or was cancelled.
            handle.dismiss()
        }
    }

    // Shows the pending request as soon as an activity is available
    private fun observeCurrentActivity() {
        // If the reference is already cleared, nothing is shown and pendingRequest stays set.
        core.activityObserver.withActivity { reference ->
            val activity = reference.get()
            if (activity != null) {
                showPendingRequest(activity)
            }
        }
    }

    /**
     * One parked creation step. kind is the request code that showPendingRequest and
     * onActivityResult switch on, and widgetId stays -1 for a 5399 request, which allocates
     * nothing.
     */
    class WidgetRequest(val kind: Int,
                        val widgetId: Int = -1,
                        val providerInfo: AppWidgetProviderInfo,
                        val holder: WidgetHolder?,
                        val isConfigAllowed: Boolean = true,
                        val itemInfo: WidgetItemInfo)

    /**
     * The caller's target for a new widget. Its validity is checked before allocating, before
     * adding and on the activity result, and it is told the id once the widget is added.
     */
    interface WidgetHolder {
        val isValid: Boolean

        fun setWidgetId(appWidgetId: Int)
    }

    companion object {
        fun createInstance(core: LauncherImpl): WidgetManager {
            // FeatureFlags.screenshotMode selects the ScreenshotWidgetManager subclass.
            return if (FeatureFlags.screenshotMode) {
                ScreenshotWidgetManager(core)
            } else {
                WidgetManager(core)
            }
        }
    }
}
