package weather

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.dialog.ItemDialogModel
import dralalio.launcher.notification.ExpandableNotificationItem
import dralalio.launcher.notification.MediaSessionTracker
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.util.DialogUtil
import dralalio.launcher.util.SingleLiveEvent
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class LauncherScreen(private val app: LauncherImpl) :
    ScreenController,
    AppsChangeListener,
    NotificationManager.ChangeListener,
    PromptItem.DialogHandle,
    LauncherEvents.Observer {

    lateinit var fabController: FabController
        private set
    lateinit var dockController: DockController
        private set

    lateinit var screenState: BaseScreenState
        private set
    val currentScreen: Screen
        get() = screenState.key

    var suspended = false

    val adapter = HsiAdapter(app)
    val touchHelper = DragCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0, adapter)

    val listeners = SingleLiveEvent<ScreenListener>()
    private var transitioning = false

    private val pendingChanges = mutableListOf<PackageUser>()

    /**
     * The row of the media session paired with its notification, shown at the top of the home
     * list; null while there is none.
     */
    var mediaItem: MediaHsi? = null
        private set

    /** Builds the home rows anew once the notifications of a batch have arrived. */
    private val notificationsRefresh = Runnable { (screenState as? HomeScreenState)?.onPromptsChanged() }

    private val settingsEventFlow = MutableSharedFlow<SettingsEvent>(extraBufferCapacity = 16)

    /**
     * Requests to the home activity from the home screen's parts, such as the scrollbar.
     */
    val settingsEvents: SharedFlow<SettingsEvent>
        get() = settingsEventFlow

    /**
     * Hands the changes of the two FAB gesture preferences to [onPreferenceChanged]. Held here,
     * because the preferences keep their listeners only weakly.
     */
    private val fabPreferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == FabController.KEY_TAP || key == FabController.KEY_SWIPE) {
            onPreferenceChanged(key)
        }
    }

    /**
     * Returns false when the request could not be queued.
     */
    fun post(event: SettingsEvent): Boolean = settingsEventFlow.tryEmit(event)

    private val handler = Handler(Looper.getMainLooper())

    init {
        app.notificationManager.addListener(this)
        app.launcherEvents.addObserver(this)
    }

    override val launcher: LauncherComponent
        get() = app

    /** The prompts asked for changed: the home screen shows the current ones. */
    override fun onPromptsChanged() {
        handler.post { (screenState as? HomeScreenState)?.onPromptsChanged() }
    }

    /** Lists the apps; the one picked is hidden from the list once the user confirms. */
    override fun showHideApps() {
        val apps = app.launcherModel.getItems()
        app.dialogManager.showDialog(ItemDialogModel<Int>(app) {
            setTitleRes(R.string.hide_apps_optimize_app_list)
            apps.forEachIndexed { i, item ->
                addOption(i, title = item.getLabel(), indicator = ItemDialogModel.Indicator.NO_INDICATOR)
            }
            setDismissOnAction { ids -> ids.firstOrNull()?.let { DialogUtil.showBlacklistAddDialog(app, apps[it]) } }
        })
    }

    /** Opens the system's page where the launcher is given notification access. */
    override fun requestNotificationAccess() {
        val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ActivityStarter.start(app.context, intent, null)
        } catch (e: ActivityNotFoundException) {
            Logger.reportActivityNotFound(app.context)
        }
    }

    /**
     * This must run before any transition or lateinit access. fabController is built first because
     * DockController takes it.
     */
    fun initControllers() {
        screenState = InitialScreenState(app)
        fabController = FabController(app, adapter)
        dockController = DockController(app, fabController)

        app.launcherModel.addListener(this)
        app.preferences.registerOnSharedPreferenceChangeListener(fabPreferenceListener)
    }

    override fun isReadyForTransition(): Boolean {
        return screenState.isInParentScope()
    }

    /**
     * With force, a suspended screen or the same key does not block the transition. Returns false
     * when nothing was applied.
     */
    fun transitionTo(newState: BaseScreenState, force: Boolean = false): Boolean {
        if (!force) {
            if (suspended) {
                return false
            }
            if (screenState.key == newState.key) {
                return false
            }
        }
        applyState(newState)
        return true
    }

    private fun applyState(newState: BaseScreenState) {
        // Re-entry from inside a transition fails here with IllegalArgumentException rather than
        // nesting a second state swap.
        require(!transitioning) {
            "Updated screen during screen transition"
        }
        transitioning = true

        // The outgoing state is settled before the swap, and the screen state stack is reset
        // before the new state runs.
        screenState.clearPendingRefresh()
        if (screenState.isAttachable()) {
            screenState.leave()
        }

        screenState = newState

        app.screenStack.resetStack()
        if (screenState.isAttachable()) {
            screenState.enter()
        }
        // The flag is cleared before attach(), so the new state may start another transition from
        // attach() without tripping the guard.
        transitioning = false
        // A list screen shown over the old state goes with it.
        listScreen?.let {
            listScreen = null
            it.onHide()
        }
        screenState.attach()
        // The scrollbar shows the sections of the new state, or hides on home when so set.
        app.scrollbarController.onSectionChanged(screenState)
        app.scrollbarController.updateVisibility()
    }

    fun onPreferenceChanged(key: String) {
        val newAction = when (key) {
            FabController.KEY_TAP -> {
                fabController.tapAction
            }
            FabController.KEY_SWIPE -> {
                fabController.swipeAction
            }
            else -> {
                // Only the two FAB keys are handled, and any other key throws.
                throw SwitchCaseException(key)
            }
        }
        transitionTo(FabActionState(app, key, newAction))
    }

    // Hands the collected component changes to both controllers in one batch.
    private val flushRunnable = Runnable {
        fabController.onPackageChanged(pendingChanges)
        dockController.onPackageChanged(pendingChanges)
        // Clearing after both controllers have run makes the next added component post a fresh
        // flush.
        pendingChanges.clear()
    }

    fun canHandleView(view: View): Boolean {
        return screenState.onViewLongPressed(view)
    }

    /**
     * The home list shows the apps' notifications, their expanded rows and the media row as they
     * are now; requests made before the main looper runs share one rebuild.
     */
    fun refreshNotifications() {
        handler.removeCallbacks(notificationsRefresh)
        handler.post(notificationsRefresh)
    }

    override fun onGroupChanged(component: PackageUser, added: Boolean) {
        // The app's home row shows its notifications, or is the plain row again once they are gone.
        refreshNotifications()
        if (!added) {
            return
        }
        // Only the first change of a batch posts the flush, so changes arriving before the main
        // looper runs it share one delivery. Removals are never queued.
        if (pendingChanges.isEmpty()) {
            handler.post(flushRunnable)
        }
        pendingChanges.add(component)
    }

    override fun onItemsChanged(
        added: List<ItemInfo>,
        modified: List<ItemInfo>,
        removed: List<ItemInfo>
    ) {
        refresh()
    }

    override fun refreshItems(target: Long) {
        for ((index, item) in adapter.getItems().withIndex()) {
            // Only expandable notification items due at target are rebound, with payload 3, not
            // the whole list.
            if (item is ExpandableNotificationItem && item.notification.isRefreshDue(target)) {
                adapter.notifyItemChanged(index, 3)
            }
        }
    }

    override fun onResumed() {
        // Rows that show times or states may have gone stale while the home screen was away.
        refresh()
    }

    override fun onNotificationRemoved(notification: MediaSessionTracker.SelectedSession) {
        val shown = mediaItem
        if (shown == null || shown.sessionId != notification.id) {
            return
        }
        shown.release()
        mediaItem = null
        refreshNotifications()
    }

    override fun onMediaSelected(selection: MediaSessionTracker.SelectedSession) {
        val shown = mediaItem
        if (shown != null && shown.sessionId == selection.id) {
            shown.updateMediaState(selection.entry)
            return
        }
        shown?.release()
        mediaItem = MediaHsi(app, selection)
        refreshNotifications()
    }

    fun transitionToHome(): Boolean {
        return transitionTo(HomeScreenState(app, fabController))
    }

    fun transitionToFab(): Boolean {
        return transitionTo(fabController)
    }

    fun transitionToFabForced(): Boolean {
        return transitionTo(fabController, force = true)
    }

    fun transitionToDock(): Boolean {
        return transitionTo(dockController)
    }

    fun transitionToPanel(): Boolean {
        return transitionTo(PanelState(app, null))
    }

    fun isCurrentState(state: BaseScreenState): Boolean {
        return screenState == state
    }

    fun isMovable(item: ListItemBase): Boolean {
        return item is EntryItem && item.isMovable()
    }

    fun onItemMove(from: Int, to: Int): Boolean {
        if (from == to) {
            return false
        }
        // to must be a valid index or this throws. A move onto a non-movable item is refused
        // before the state sees it.
        val target = adapter.getItems()[to]
        if (!isMovable(target)) {
            return false
        }
        return screenState.canSwap(from, to)
    }

    // Re-binds every list item that shows the same entry as the given item.
    fun refreshEntry(item: EntryItem) {
        val entry = item.entry
        val items = adapter.getItems()
        for (index in 0 until items.size) {
            val current = items[index]
            if (current is EntryItem && current.entry == entry) {
                current.invalidate()
                adapter.notifyItemChanged(index, 1)
            }
        }
    }

    // Binds the first list item that is not a spacer to its visible holder, if any.
    fun bindFirstItem(listView: RecyclerView) {
        for ((index, item) in adapter.getItems().withIndex()) {
            if (item !is SpacerItem) {
                val holder = listView.findViewHolderForAdapterPosition(index) as HsiAdapter.HsiViewHolder?
                if (holder != null) {
                    item.onBindView(holder, holder.itemView)
                }
                // The search stops at the first non-spacer even when it has no visible holder.
                return
            }
        }
    }

    /**
     * True when [state] is the state shown now, so the states that belong to it count as in
     * scope.
     */
    fun isInScope(state: BaseScreenState): Boolean = isCurrentState(state)

    fun matchesScreenState(state: BaseScreenState): Boolean = isCurrentState(state)

    fun addItems(items: List<ListItemBase>, animate: Boolean) {
        submitItems(items, animate)
    }

    fun removeItem(position: Int) {
        val items = adapter.getItems()
        if (position in items.indices) {
            submitItems(items.filterIndexed { index, _ -> index != position }, true)
        }
    }

    /**
     * The view of the home list, while a home activity shows it. List screens are created in it.
     */
    var listView: View? = null

    /**
     * The list screen shown in the home list in place of the state's rows, or null.
     */
    var listScreen: ListScreen? = null
        private set

    /**
     * The type of [listScreen], or null while the state's own rows show.
     */
    val screenType: ScreenType?
        get() = listScreen?.type

    /**
     * What the search bar shows; null while it is closed.
     */
    val searchState = MutableLiveData<SearchState?>()

    /**
     * Shows [screen] in the home list. An equal screen already shown stays as it is, unless
     * [rehidePersistent] asks to hide it and show it anew.
     */
    fun show(screen: ListScreen, rehidePersistent: Boolean = false) {
        if (screen == listScreen && !rehidePersistent) {
            return
        }
        listScreen?.onHide()
        listScreen = screen
        listView?.let { screen.onViewCreated(it) }
        screen.onResume()
    }

    /**
     * Hides the list screen and shows the state's rows again. Returns false when none was shown.
     */
    fun hideListScreen(): Boolean {
        val screen = listScreen ?: return false
        listScreen = null
        screen.onHide()
        submitItems(screenState.itemList, true)
        return true
    }

    /**
     * Opens the search bar with the search results under it.
     */
    fun openSearch(controller: HomeController) {
        if (screenType != ScreenType.SEARCH) {
            show(SearchResultsScreen(app))
        }
        if (searchState.value?.isActive != true) {
            searchState.value = SearchState(query = "", isActive = true)
            controller.onSearchOpened()
        }
    }

    /**
     * Closes the search bar and its results. Returns false when search was not open.
     */
    fun closeSearch(): Boolean {
        if (searchState.value == null && screenType != ScreenType.SEARCH) {
            return false
        }
        searchState.value = null
        if (screenType == ScreenType.SEARCH) {
            hideListScreen()
        }
        return true
    }

    fun submitItems(items: List<ListItemBase>, animate: Boolean) {
        adapter.submitItems(items, animate)
    }

    fun refresh() {
        adapter.refresh()
    }

    fun updateItem(position: Int) {
        adapter.updateItem(position)
    }

    fun moveItem(from: Int, to: Int) {
        adapter.moveItem(from, to)
    }

    fun updateAndMoveItem(from: Int, to: Int) {
        // The update uses the old position, so it must come before the move.
        adapter.updateItem(from)
        adapter.moveItem(from, to)
    }

    fun notifyRange(positionStart: Int, itemCount: Int) {
        adapter.notifyItemRangeChanged(positionStart, itemCount)
    }

    fun notifyScreenItems() {
        adapter.notifyItemRangeChanged(0, screenState.itemList.size)
    }

    fun onViewClicked(view: View) {
        (screenState as? ScreenState)?.onViewClicked(view)
    }

    fun onViewAction(view: View) {
        screenState.onViewLongPressed(view)
    }

    fun onPaused() {}

    fun showMenu() {
        ScreenMenu.show(app)
    }
}
