/*
 * Defines the home screen's state classes on top of BaseScreenState. The home state builds the row
 * list once through ScrollbarSectionIndex and hands the same rows and sections to the FAB state
 * and the dock, so all three show one list. A tap finds its row by walking up to the RecyclerView
 * and acts according to the kind of row. Model changes refresh rows by owning package, except in
 * the home state, which rebuilds every row and submits the list again when it is current.
 */
package weather

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.notification.AppRow
import dralalio.launcher.notification.ExpandableNotificationItem
import dralalio.launcher.scrollbar.ScrollbarSectionIndex
import dralalio.launcher.shortcut.ShortcutInfoItem
import dralalio.launcher.widget.WidgetItem
import java.util.Collections

/**
 * A state of the home screen. When entries of the model change, the rows of their apps are built
 * anew.
 */
abstract class ScreenState(
    app: LauncherImpl,
    key: Screen,
    parent: BaseScreenState?
) : BaseScreenState(app, key, emptyArray(), parent) {
    /**
     * The three lists are joined and mapped to owners, so an app that appears in more than one
     * list is named more than once in the refresh.
     */
    override fun onListsUpdated(appList: List<ItemInfo>, addedItems: List<ItemInfo>, removedItems: List<ItemInfo>) {
        refreshItemsFor((appList + addedItems + removedItems).map { it.getOwner() })
    }

    /**
     * A tap on the floating action button, which by default opens the FAB state, or on a row of
     * the list, which goes to the row's item. Returns whether the tap was handled.
     */
    open fun onViewClicked(view: View): Boolean {
        // The FAB is checked before any row lookup; FabController overrides this to send a second
        // tap home.
        if (view.id == R.id.large_fab) {
            return getController().transitionToFab()
        }
        // A button inside a row counts for the row.
        var row = view
        // Climbs from the tapped view until its parent is the RecyclerView, so a button deep
        // inside a row resolves to the row view. A parent that is not a View means the view is not
        // in a list, and the tap is not handled.
        while (row.parent !is RecyclerView) {
            row = row.parent as? View ?: return false
        }
        val holder = (row.parent as RecyclerView).getChildViewHolder(row) as? HsiAdapter.HsiViewHolder
            ?: return false
        val item = holder.boundItem ?: return false
        // Entry rows launch, other AbstractItems handle the click themselves, and anything else
        // gets onBindView with the tapped view.
        if (item is EntryRowItem) {
            item.launch(view)
        } else if (item is AbstractItem) {
            item.onViewClick(holder, view)
        } else {
            item.onBindView(holder, view)
        }
        return true
    }

    /**
     * Shows [rows], the rows the home state built, with their scrollbar [sections]: the states
     * that belong to home keep its list on screen.
     */
    fun showRows(rows: MutableList<ListItemBase>, sections: List<ScrollbarSectionIndex.SectionEntry>) {
        setItems(rows)
        setDecorations(sections)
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

    /** The positions of the favorites' rows. */
    private var favoriteRows = IntRange.EMPTY

    /**
     * Only the favorites' rows move, among themselves, while no list screen shows; a move stores
     * their new order. A row that may stay where it is ([from] == [to]) may be dragged.
     */
    override fun canSwap(from: Int, to: Int): Boolean {
        // Both ends must lie inside the favorites' range: with favorites at rows 5..8, moving 6 to
        // 7 is allowed but 4 to 6 is not. The range is empty until the first rebuild, so no drag
        // is allowed before it.
        if (from !in favoriteRows || to !in favoriteRows || getController().listScreen != null) {
            return false
        }
        if (from != to) {
            // The rows move in place, so the states that show them too (the FAB state, the dock)
            // have them in the same order.
            Collections.rotate(getItems().subList(minOf(from, to), maxOf(from, to) + 1), if (from < to) -1 else 1)
            // Saves the favorites in their new row order. The cast throws if a row in the range is
            // not an EntryItem.
            app.favoritesStore.setFavorites(getItems().slice(favoriteRows).map { (it as EntryItem).entry })
        }
        return true
    }

    private fun rebuild() {
        val index = ScrollbarSectionIndex(app, 30)
        // The header (clock, date, weather, next event) is the top of the home screen.
        index.addItem(HomeHeaderHsi(app))
        // The media session that plays now, with its controls.
        getController().mediaItem?.let(index::addItem)
        // The prompts that want to be shown come next, above the apps.
        for (prompt in app.launcherEvents.currentPrompts(getController())) {
            index.addItem(PromptHsi(app, prompt))
        }
        // The widget placed on the home screen, then the favorites or the tile that offers them.
        app.launcherModel.getWidgets().forEach { index.addItem(WidgetItem(app, it, 0)) }
        // The range returned here is what canSwap limits drags to, so it has to be taken from the
        // same list that is shown.
        favoriteRows = FavoritesTile.addRows(app, index)
        // Hidden apps are left out.
        val entries = app.launcherModel.getItems().filterNot { it is AppItem && it.isHidden }
        // Each section has to come in one run, so the rows are ordered by their section first;
        // the sort is stable and keeps the model's order inside a section.
        for (row in entries.map { getFactory()?.createItem(app, it) ?: EntryRowItem(app, it) }.sortedBy { it.navItem }) {
            index.addItem(row)
            // An expanded app's row is followed by the rows of its notifications.
            if (row is ExpandableNotificationItem && app.tiles.isExpanded(index.items.lastIndex)) {
                row.notificationRows().forEach(index::addItem)
            }
        }
        setItems(index.items)
        setDecorations(index.visibleSections())
        // The scrollbar gets the same sections as the list decorations.
        app.scrollbarController.onItemsChanged(index.visibleSections())
        // The rows are built once: the FAB state and the dock (where a scrollbar jump goes) show
        // them too, so a section's index points at the same row there.
        getController().fabController.showRows(index.items, index.visibleSections())
        getController().dockController.showRows(index.items, index.visibleSections())
    }

    /**
     * A long press on an app row shows its popup with the app's shortcuts; on a pinned
     * shortcut's row it offers to remove the shortcut; on the widget it offers its options.
     */
    override fun onViewLongPressed(v: View): Boolean {
        // Only direct children of the RecyclerView are handled, so a long press on a view inside a
        // row returns false, unlike a tap.
        val holder = (v.parent as? RecyclerView)?.getChildViewHolder(v) as? HsiAdapter.HsiViewHolder
            ?: return false
        val item = holder.boundItem
        // An app row that shows its notifications stands for the app too.
        val entry = (item as? EntryItem)?.entry ?: ((item as? ExpandableNotificationItem)?.group as? AppRow)?.row?.entry
        when {
            entry is AppItem -> ItemPopup.showWithShortcuts(app, v, entry)
            entry is ShortcutInfoItem -> entry.onActivate(app)
            item is WidgetItem -> WidgetInfoAction.showOptions(app, item.widgetInfo)
            else -> return false
        }
        return true
    }

    override fun attach() {
        // Rebuilds before the base attach runs, so the rows are current when it does.
        rebuild()
        super.attach()
    }

    /**
     * Unlike the base class, any model change rebuilds every row through onPromptsChanged.
     */
    override fun onListsUpdated(appList: List<ItemInfo>, addedItems: List<ItemInfo>, removedItems: List<ItemInfo>) {
        onPromptsChanged()
    }

    /**
     * Builds the rows anew, with the prompts wanted now, and shows them while this state is and no
     * list screen (search, a picker) shows in their place.
     */
    fun onPromptsChanged() {
        rebuild()
        // When this state is not current, or a list screen covers it, only the stored items and
        // the FAB and dock copies change, and nothing is submitted.
        if (isCurrent() && getController().listScreen == null) {
            getController().submitItems(itemList, true)
        }
    }
}

/**
 * The side panel. [parent], when given, is the state the panel was opened from.
 */
class PanelState(app: LauncherImpl, parent: BaseScreenState?) : ScreenState(app, Screen.PANEL, parent)

/**
 * Shown after a FAB gesture preference changed: the preference [prefKey] and the [action] now set
 * for it. It belongs to the FAB state.
 */
class FabActionState(
    app: LauncherImpl,
    val prefKey: String,
    val action: String?
) : ScreenState(app, Screen.FAB_ACTION, app.launcherScreen.fabController)

/**
 * The state behind the floating action button, and the actions bound to a tap and a swipe on it,
 * as the preferences hold them now.
 */
class FabController(
    private val app: LauncherImpl,
    private val adapter: HsiAdapter
) : ScreenState(app, Screen.FAB, null) {

    /**
     * Read from the preferences on every access, so a changed setting shows without a new
     * controller. Null when unset.
     */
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
        // Refreshes the rows, then makes the adapter redraw; the dock's version does only the
        // first step.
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
    /**
     * Any move is allowed in the dock, with no range check and no order saved.
     */
    override fun canSwap(from: Int, to: Int): Boolean = true

    fun onPackageChanged(changes: List<PackageUser>) {
        refreshItemsFor(changes)
    }
}
