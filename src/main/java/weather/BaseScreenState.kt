/*
 * Base for one screen state. It holds the state's rows and scroll sections and registers with the
 * launcher model and the layout metrics between enter and leave. attach hands the rows to the
 * LauncherScreen controller. Work runs in a scope whose SupervisorJob is a child of the screen's
 * Job, on the main dispatcher, and leave cancels that work. refreshItemsFor rebuilds app rows
 * through the item factory. Two states are equal only when they share the same key object.
 */
package weather

import android.content.Context
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.notification.NotificationRowFactory
import java.util.Objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancelChildren
import dralalio.launcher.scrollbar.ScrollbarSectionIndex

/**
 * parent is used only by isInParentScope.
 */
abstract class BaseScreenState protected constructor(
    private val screen: LauncherImpl,
    val key: Screen, itemTypes: Array<Int>,
    private val parent: BaseScreenState?
) : EventListenerBase(itemTypes), WorkspaceLayoutMetrics.LayoutListener {
    /**
     * Null unless a subclass overrides it.
     */
    open val extras: Bundle? = null
    private var enabled = false
    /**
     * markPendingRefresh sets this flag and clearPendingRefresh clears it. Subclasses read it
     * through isPendingRefresh.
     */
    private var pendingRefresh = false
    /**
     * Whether this state is registered as a layout listener, between enter and leave.
     */
    private var isRegistered = false
    /**
     * Makes the rows of apps: an app's row shows its notifications while it has some.
     */
    private var factory: ItemFactory? = NotificationRowFactory
    /**
     * Takes the Job from the screen's coroutine context, which is null when that context carries
     * none.
     */
    private val scope: CoroutineScope = CoroutineScope(
        kotlinx.coroutines.SupervisorJob(screen.coroutineContext[Job])
            .plus(kotlinx.coroutines.Dispatchers.Main)
    )
    /**
     * Read once at construction, so a later change to screen.launcherScreen is not seen here.
     */
    private val controller: LauncherScreen = screen.launcherScreen
    /**
     * Starts empty and is replaced wholesale by setItems; getItems and itemList hand out this same
     * list, not a copy.
     */
    private var items: MutableList<ListItemBase> = ArrayList(0)
    /**
     * Stays the shared empty list until setDecorations replaces it.
     */
    private var decorations: List<ScrollbarSectionIndex.SectionEntry> = ArrayUtil.emptyList()


    /**
     * Replaces matching entries in place, so every other item keeps its index. While this state is
     * the current one and no list screen shows over it, the controller shows the new rows too.
     */
    fun refreshItemsFor(users: List<PackageUser>) {
        // Checked once before the loop, so every push in the loop uses the same answer.
        val current = isCurrent()
        for (i in items.indices) {
            val item = items[i]
            // contains compares owners with equals, so PackageUser equality decides which rows
            // match.
            if (item is EntryItem && item.entry is AppItem && users.contains(item.entry.getOwner())) {
                // When getFactory returns null, continue skips the item and it keeps its old row.
                items[i] = (getFactory() ?: continue).createItem(screen, item.entry)
                if (current && controller.listScreen == null) {
                    // The whole list is pushed after each replacement. With three matching rows,
                    // the controller receives the list three times.
                    controller.addItems(items, true)
                }
            }
        }
    }

    protected open val isTransitionAllowed: Boolean
        get() = false

    protected fun getItems(): List<ListItemBase> {
        return items
    }

    /**
     * Keeps the caller's list itself, so refreshItemsFor later writes into that same list.
     */
    protected fun setItems(items: MutableList<ListItemBase>) {
        this.items = items
    }

    open fun clearPendingRefresh() {
        pendingRefresh = false
    }

    protected val isPendingRefresh: Boolean
        get() = pendingRefresh

    open fun isEnabled(): Boolean {
        return enabled
    }

    open fun isSwipeable(): Boolean {
        return false
    }

    open fun canSwap(from: Int, to: Int): Boolean {
        return false
    }

    open fun onViewLongPressed(v: View): Boolean {
        return false
    }

    open fun isAttachable(): Boolean {
        return true
    }

    open fun onViewAttached(v: View) {}

    open fun onViewDetached(v: View?) {}

    val itemList: List<ListItemBase>
        get() = items

    fun getDecorations(): List<ScrollbarSectionIndex.SectionEntry> {
        return decorations
    }

    /**
     * Cancels the work launched through getScope. The scope itself stays active, so work launched
     * after the state comes back runs.
     */
    open fun leave() {
        scope.coroutineContext.cancelChildren(CancellationException("AQb/wh61duYceEYBbp8[" + key + "] KQL52A+yavEr"))
        // leave removes both listeners and resets isRegistered, so the next enter adds the layout
        // listener again.
        screen.launcherModel.removeListener(this)
        screen.layoutMetrics.removeListener(this)
        isRegistered = false
    }

    /**
     * The layout listener is added only while the state is not registered.
     */
    open fun enter() {
        if (!isRegistered) {
            screen.layoutMetrics.addListener(this, false)
            isRegistered = true
        }
        // Unlike the layout listener, the model listener is added on every call, with no guard
        // against repeated enters.
        screen.launcherModel.addListener(this)
    }

    /**
     * A pending refresh is marked before touch handling is registered and the items are handed to
     * the controller.
     */
    open fun attach() {
        markRefreshIfCurrent()
        // The controller receives the live items list, not a copy.
        controller.touchHelper.register(this)
        controller.addItems(items, true)
    }


    /**
     * Does nothing unless this state is the current one. Otherwise it only marks it for refresh.
     */
    protected fun markRefreshIfCurrent() {
        if (!isCurrent()) {
            return
        }
        markPendingRefresh()
    }


    fun markPendingRefresh() {
        pendingRefresh = true
    }

    /**
     * Layout changes are ignored unless a subclass overrides this.
     */
    override fun onLayoutChanged(layout: WorkspaceLayoutMetrics) {
    }

    /**
     * The default is NotificationRowFactory. A null result makes refreshItemsFor leave app rows as
     * they are.
     */
    open fun getFactory(): ItemFactory? {
        return factory
    }

    /**
     * With a parent, asks whether the parent is in scope. Without one, falls back to
     * transitionToFab.
     */
    open fun isInParentScope(): Boolean {
        // isInScope's answer is returned as it is, so the transitionToFab fallback runs only when
        // there is no parent.
        return parent?.let {
            controller.isInScope(it)
        } ?: controller.transitionToFab()
    }

    fun isCurrent(): Boolean {
        // The controller decides, so the answer follows whichever state it matches now.
        return controller.matchesScreenState(this)
    }

    protected fun getScope(): CoroutineScope {
        return scope
    }

    protected fun getContext(): Context {
        return screen.context
    }

    protected fun getLauncher(): LauncherImpl {
        return screen
    }

    protected fun getController(): LauncherScreen {
        return controller
    }

    protected fun setDecorations(decorations: List<ScrollbarSectionIndex.SectionEntry>) {
        this.decorations = decorations
    }

    /**
     * Keys are compared by identity, so two states whose keys are equal but distinct objects are
     * not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is BaseScreenState) {
            return false
        }
        return key === other.key
    }

    /**
     * Hashes the key with its own hashCode while equals compares identity. Equal states always
     * share one key object, so their hashes agree.
     */
    override fun hashCode(): Int {
        return Objects.hash(key)
    }

    override fun toString(): String {
        // Prefixes the key with the same fixed tag that leave puts in its cancellation message.
        return "AQb/wh61duYceEYBbp8[$key" + "]"
    }
}
