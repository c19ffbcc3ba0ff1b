package weather

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.ScrollbarSectionIndex

/**
 * A state of the home screen. When entries of the model change, the rows of their apps are built
 * anew.
 */
abstract class ScreenState(
    app: LauncherImpl,
    key: Screen,
    parent: BaseLauncherItem?
) : BaseLauncherItem(app, key, emptyArray(), parent) {
    override fun onListsUpdated(appList: List<ItemInfo>, addedItems: List<ItemInfo>, removedItems: List<ItemInfo>) {
        refreshItemsFor((appList + addedItems + removedItems).map { it.getOwner() })
    }

    /**
     * A tap on the floating action button, which by default opens the FAB state, or on a row of
     * the list, which goes to the row's item. Returns whether the tap was handled.
     */
    open fun onViewClicked(view: View): Boolean {
        if (view.id == R.id.large_fab) {
            return getController().transitionToFab()
        }
        val holder = (view.parent as? RecyclerView)?.getChildViewHolder(view) as? HsiAdapter.HsiViewHolder
            ?: return false
        val item = holder.boundItem ?: return false
        if (item is EntryRowItem) {
            item.launch(view)
        } else {
            item.onBindView(holder, view)
        }
        return true
    }
}

/**
 * The state the home screen is in before its first transition: it shows nothing of its own and
 * leaves the list to the state that follows.
 */
class InitialScreenState(app: LauncherImpl) : ScreenState(app, Screen.INITIAL, null) {
    override fun isAttachable(): Boolean = false
}

/**
 * The home screen proper: every entry of the launcher model, with a fast scroller section per
 * first letter. It belongs to the FAB state, so it is in scope while that is.
 */
class HomeScreenState(private val app: LauncherImpl, fab: FabController) : ScreenState(app, Screen.HOME, fab) {
    override fun isSwipeable(): Boolean = true

    private fun rebuild() {
        val index = ScrollbarSectionIndex(app, 30)
        // The header (clock, date, weather, next event) is the top of the home screen.
        index.addItem(HomeHeaderHsi(app))
        // The prompts that want to be shown come first, above the apps.
        for (prompt in app.launcherEvents.currentPrompts(getController())) {
            index.addItem(PromptHsi(app, prompt))
        }
        // Each section has to come in one run, so the rows are ordered by their section first;
        // the sort is stable and keeps the model's order inside a section.
        for (row in app.preferenceHelper.getItems().map { EntryRowItem(app, it) }.sortedBy { it.navItem }) {
            index.addItem(row)
        }
        setItems(index.items)
        setDecorations(index.visibleSections())
        app.scrollbarController.onItemsChanged(index.visibleSections())
    }

    override fun attach() {
        rebuild()
        super.attach()
    }

    override fun onListsUpdated(appList: List<ItemInfo>, addedItems: List<ItemInfo>, removedItems: List<ItemInfo>) {
        onPromptsChanged()
    }

    /** Builds the rows anew, with the prompts wanted now, and shows them while this state is. */
    fun onPromptsChanged() {
        rebuild()
        if (isInSelection()) {
            getController().submitItems(itemList, true)
        }
    }
}

/**
 * The side panel. [parent], when given, is the state the panel was opened from.
 */
class PanelState(app: LauncherImpl, parent: BaseLauncherItem?) : ScreenState(app, Screen.PANEL, parent)

/**
 * Shown after a FAB gesture preference changed: the preference [prefKey] and the [action] now set
 * for it. It belongs to the FAB state.
 */
class FabActionState(
    app: LauncherImpl,
    val prefKey: String,
    val action: String?
) : ScreenState(app, Screen.FAB_ACTION, app.dialogs.fabController)

/**
 * The state behind the floating action button, and the actions bound to a tap and a swipe on it,
 * as the preferences hold them now.
 */
class FabController(
    private val app: LauncherImpl,
    private val adapter: HsiAdapter
) : ScreenState(app, Screen.FAB, null) {

    val tapAction: String?
        get() = app.preferences.getString(KEY_TAP, null)
    val swipeAction: String?
        get() = app.preferences.getString(KEY_SWIPE, null)

    override fun isSwipeable(): Boolean = true

    /**
     * A second tap on the button goes back home.
     */
    override fun onViewClicked(view: View): Boolean =
        if (view.id == R.id.large_fab) getController().transitionToHome() else super.onViewClicked(view)

    /**
     * Rebuilds the rows of the apps in [changes] and redraws the list.
     */
    fun onPackageChanged(changes: List<PackageUser>) {
        refreshItemsFor(changes)
        adapter.refresh()
    }

    companion object {
        const val KEY_TAP = "dralalio.launcher.key.FAB_TAP_ACTION"
        const val KEY_SWIPE = "dralalio.launcher.key.FAB_SWIPE_ACTION"
    }
}

/**
 * The dock: a row of apps that belongs to the FAB state.
 */
class DockController(app: LauncherImpl, fab: FabController) : ScreenState(app, Screen.DOCK, fab) {
    override fun canSwap(from: Int, to: Int): Boolean = true

    fun onPackageChanged(changes: List<PackageUser>) {
        refreshItemsFor(changes)
    }
}
