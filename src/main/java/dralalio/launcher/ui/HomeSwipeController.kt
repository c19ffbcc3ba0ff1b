/*
 * Sets up the home RecyclerView in init and undoes the same wiring in release. Scrolling flows
 * from the layout manager into OverscrollTracker, whose callback is the swipe listener, which also
 * receives raw touches; createScrollController adds the scrollbar. The closing flag, set through
 * setClosing and close, stops scrolling and keeps the scrollbar off until it is cleared.
 * findItemView maps an app back to its visible row, and setForceVisible controls whether the
 * scroll view's parent may intercept touches.
 */
package dralalio.launcher.ui

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.RecyclerScrollbarController
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.util.SwipeGestureListener
import weather.AppSource
import weather.DeviceInfo
import weather.EntryItem
import weather.ParentInterceptor
import weather.SlideUpItemAnimator

/**
 * Binds the home list to the home screen model and handles what happens to it as a whole:
 * insets, closing, and the scrollbar's hold on touches.
 */
class HomeSwipeController(
    private val component: LauncherImpl,
    private val recyclerView: RecyclerView,
    private val scrollView: ScrollbarView,
    private val scrollbarHandle: ScrollbarHandle,
    private val searchBarController: SearchBarController
) : ParentInterceptor {
    /**
     * Built from the home screen's touch callback; attached in init and detached in release.
     */
    private val itemTouchHelper = ItemTouchHelper(component.launcherScreen.touchHelper)
    /**
     * Read by onVisibilityChanged, so showing the list while it closes does not turn the scrollbar
     * back on.
     */
    private var closing = false

    /**
     * Takes the list's over-scroll, which the layout manager hands it, and tells [swipeListener]
     * which end of the list a swipe pulls at.
     */
    private val overscrollTracker = OverscrollTracker(scrollView)
    private val swipeListener = SwipeGestureListener(
        recyclerView.context,
        component.settingsStore,
        scrollView,
        component.launcherScreen,
        component.preferences
    )

    init {
        // Tablets get a grid layout manager that also takes the home adapter, and phones get the
        // one-column list; both hand their scrolling to overscrollTracker.
        recyclerView.layoutManager = if (DeviceInfo.isTablet()) {
            HomeTabletGridLayoutManager(recyclerView.context, overscrollTracker, component.launcherScreen.adapter)
        } else {
            HomeListLayoutManager(recyclerView.context, overscrollTracker)
        }
        overscrollTracker.callback = swipeListener
        recyclerView.setOnTouchListener(swipeListener)
        recyclerView.adapter = component.launcherScreen.adapter
        recyclerView.itemAnimator = SlideUpItemAnimator(recyclerView.context)
        recyclerView.edgeEffectFactory = scrollView.createEdgeEffectFactory()
        recyclerView.clipToPadding = false
        itemTouchHelper.attachToRecyclerView(recyclerView)
        // Published last, once the list is fully set up; release clears it only if it still points
        // here.
        component.launcherScreen.listView = recyclerView
    }

    fun createScrollController(): RecyclerScrollbarController {
        return RecyclerScrollbarController(component, scrollView, scrollbarHandle, recyclerView, this).also {
            scrollView.scrollbar = it
            scrollbarHandle.scrollbarController = component.scrollbarController
        }
    }

    /**
     * Keeps the list's first row below the status bar and its last row above the bottom scrim of
     * [bottomHeight] pixels.
     */
    fun updateListPadding(topInset: Int, bottomHeight: Int) {
        // Compares before setting, so a repeat of the current insets, such as 24 and 96 reported
        // twice, makes no setPadding call.
        if (recyclerView.paddingTop != topInset || recyclerView.paddingBottom != bottomHeight) {
            recyclerView.setPadding(recyclerView.paddingLeft, topInset, recyclerView.paddingRight, bottomHeight)
        }
    }

    fun onVisibilityChanged(visible: Boolean) {
        scrollView.scrollbarEnabled = visible && !closing
        // INVISIBLE rather than GONE, so the scroll view keeps its place in the layout while
        // hidden.
        scrollView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * While the list closes, it stops scrolling and the scrollbar takes no touches.
     */
    fun setClosing(closing: Boolean) {
        this.closing = closing
        if (closing) {
            // Stops a running fling, so the list does not keep moving as it closes.
            recyclerView.stopScroll()
        }
        scrollView.scrollbarEnabled = !closing
    }

    /**
     * Returns to the home state with the list springing back into place.
     */
    fun close() {
        // Clearing the flag first re-enables the scrollbar; the toolbar height is updated whether
        // or not the screen went home.
        setClosing(false)
        if (component.launcherScreen.transitionToHome()) {
            scrollView.returnToHome()
        }
        searchBarController.updateToolbarHeight()
    }

    override fun setForceVisible(visible: Boolean) {
        // Hidden means the scroll view's parent is told not to intercept touches; visible lets it
        // intercept again.
        scrollView.parent?.requestDisallowInterceptTouchEvent(!visible)
    }

    /**
     * The row view of the app [source] among the rows now shown, or null when it is not shown.
     */
    fun findItemView(source: AppSource): View? {
        val items = component.launcherScreen.adapter.getItems()
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            val position = recyclerView.getChildAdapterPosition(child)
            // Skips children without an adapter position, such as rows being removed, and
            // positions past a list that shrank before the next layout.
            if (position == RecyclerView.NO_POSITION || position >= items.size) {
                continue
            }
            val item = items[position]
            if (item is EntryItem && item.entry.getOwner() == source.packageUser) {
                return child
            }
        }
        return null
    }

    fun release() {
        // Identity check: if another list has been published since, it is left in place.
        if (component.launcherScreen.listView === recyclerView) {
            component.launcherScreen.listView = null
        }
        itemTouchHelper.attachToRecyclerView(null)
        recyclerView.setOnTouchListener(null)
        overscrollTracker.callback = null
        scrollView.scrollbar = null
        recyclerView.adapter = null
    }

    /**
     * The one-column home list of phones. Like the tablet grid, it hands its vertical scrolling
     * to the [OverscrollTracker].
     */
    private class HomeListLayoutManager(context: Context, private val scrollDelegate: OverscrollTracker) :
        LinearLayoutManager(context), OverscrollTracker.ScrollConsumer {

        /**
         * All vertical scrolling goes through the tracker, which gets this manager as its
         * ScrollConsumer.
         */
        override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int =
            scrollDelegate.consumeScroll(dy, recycler, state, this)

        override fun onScrollStateChanged(state: Int) {
            super.onScrollStateChanged(state)
            scrollDelegate.onScrollStateChanged(state)
        }

        /**
         * The tracker's way to real scrolling: it calls LinearLayoutManager's scrollVerticallyBy
         * directly, since calling the override would go back into the tracker.
         */
        override fun scrollBy(amount: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int =
            super.scrollVerticallyBy(amount, recycler, state)
    }
}
