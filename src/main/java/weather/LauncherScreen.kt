package weather

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.notification.ExpandableNotificationItem
import dralalio.launcher.notification.MediaSessionTracker
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.util.SingleLiveEvent
import dralalio.launcher.util.SwitchCaseException

class LauncherScreen(private val app: LauncherImpl) :
    ScreenController,
    AppsChangeListener,
    NotificationManager.ChangeListener {

    lateinit var fabController: FabController
        private set
    lateinit var dockController: DockController
        private set

    lateinit var screenState: BaseLauncherItem
        private set
    val currentScreen: Screen
        get() = screenState.key

    var suspended = false

    val adapter = HsiAdapter(app)
    val touchHelper: ItemTouchHelper.SimpleCallback = DragCallback(0, 0, adapter)

    val listeners = SingleLiveEvent<ScreenListener>()
    private var transitioning = false

    private val pendingChanges = mutableListOf<PackageUser>()
    private val handler = Handler(Looper.getMainLooper())

    init {
        app.updateController.addListener(this)
    }

    /**
     * This must run before any transition or lateinit access. fabController is built first because
     * DockController takes it.
     */
    fun initControllers() {
        screenState = InitialScreenState(app)
        fabController = FabController(app, adapter)
        dockController = DockController(app, fabController)

        app.preferenceHelper.addListener(this)
        app.settings.preferences.addListener(this)
    }

    override fun isReadyForTransition(): Boolean {
        return screenState.isInParentScope()
    }

    /**
     * With force, a suspended screen or the same key does not block the transition. Returns false
     * when nothing was applied.
     */
    fun transitionTo(newState: BaseLauncherItem, force: Boolean = false): Boolean {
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

    private fun applyState(newState: BaseLauncherItem) {
        // Re-entry from inside a transition fails here with IllegalArgumentException rather than
        // nesting a second state swap.
        require(!transitioning) {
            "Updated screen during screen transition"
        }
        transitioning = true

        // The outgoing state is settled before the swap, and the navigator stack is reset before
        // the new state runs.
        screenState.clearPendingRefresh()
        if (screenState.isAttachable()) {
            screenState.register()
        }

        screenState = newState

        app.navigator2.resetStack()
        if (screenState.isAttachable()) {
            screenState.detach()
        }
        // The flag is cleared before attach(), so the new state may start another transition from
        // attach() without tripping the guard.
        transitioning = false
        screenState.attach()
    }

    fun onPreferenceChanged(key: String) {
        val newAction = when (key) {
            "dralalio.launcher.key.FAB_TAP_ACTION" -> {
                fabController.tapAction
            }
            "dralalio.launcher.key.FAB_SWIPE_ACTION" -> {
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

    override fun onGroupChanged(component: PackageUser, added: Boolean) {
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
        previous: List<ItemInfo>,
        next: List<ItemInfo>,
        changed: List<ItemInfo>
    ) {
        refresh()
    }

    override fun refreshItems(target: Long) {
        for ((index, item) in adapter.getItems().withIndex()) {
            // Only expandable notification items due at target are rebound, with payload 3, not
            // the whole list.
            if (item is ExpandableNotificationItem && item.tracker.isRefreshDue(target)) {
                adapter.notifyItemChanged(index, 3)
            }
        }
    }

    override fun onResumed() {

    }

    override fun onNotificationRemoved(notification: MediaSessionTracker.SelectedSession) {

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

    fun isCurrentState(state: BaseLauncherItem): Boolean {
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
     * True when [item] is the state shown now, so the states that belong to it count as in
     * scope.
     */
    fun isInScope(item: BaseLauncherItem): Boolean = isCurrentState(item)

    fun matchesScreenState(item: BaseLauncherItem): Boolean = isCurrentState(item)

    fun addItems(items: List<ListItemBase>, animate: Boolean) {
        submitItems(items, animate)
    }

    fun removeItem(position: Int) {
        val items = adapter.getItems()
        if (position in items.indices) {
            submitItems(items.filterIndexed { index, _ -> index != position }, true)
        }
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
