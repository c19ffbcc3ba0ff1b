/*
 * Drives a launcher scrollbar: it decides which section entries the scrollbar shows, whether it is
 * visible, and what happens when an entry is picked or a scroll ends. Section changes and item
 * updates feed itemsData, while the home-screen preference and the current screen feed
 * visibilityData, both read by observers elsewhere. A jump to an item is stored as a pending item
 * and section, posted as a scroll event when idle, and posted again once an active scroll stops.
 * When a scroll ends, items of the current section are activated and each run that activates is
 * reported to the screen.
 */
package dralalio.launcher.scrollbar

import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherImpl
import weather.BaseScreenState
import weather.ItemInfo
import weather.LauncherScreen
import weather.Screen
import weather.ScrollCallback
import weather.ScrollEvent
import weather.TickListener

class ScrollbarController(
    private val launcher: LauncherImpl,
    private val screen: LauncherScreen,
    private val callback: ScrollCallback
) : TickListener {
    /**
     * Pending item and section work as a pair; both must be set for clearPending or restorePending
     * to act.
     */
    private var pendingItem: ItemInfo? = null
    private var pendingSection: BaseScreenState? = null
    private var items = emptyList<ScrollbarSectionIndex.SectionEntry>()
    private var currentSection: BaseScreenState? = null
    private var adapter = screen.adapter
    private var hideInHome = launcher.preferences.getBoolean(
        "dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME",
        false
    )
    /**
     * True once the stored swipeable entry list has been published to itemsData; reset when a
     * non-swipeable section publishes its decorations instead.
     */
    private var listSubmitted = false
    private var scrolling = false
    private val itemsData = MutableLiveData<List<ScrollbarSectionIndex.SectionEntry>>()
    private val visibilityData = MutableLiveData<Boolean>()

    init {
        launcher.activityObserver.resumeTicks.observe(this)
    }

    fun clearPending(scrollbar: RecyclerScrollbarController) {
        if (pendingItem != null && pendingSection != null) {
            screen.transitionTo(pendingSection!!, false)
            val index = adapter.indexOfItem(pendingItem!!)
            // A negative index means the adapter no longer holds the item, so the section still
            // changes but no scroll happens.
            if (index >= 0) {
                scrollbar.scrollToPosition(index)
            }
            pendingSection = null
        }
        // pendingItem is cleared even when no section was pending, so a lone item never carries
        // over.
        pendingItem = null
    }

    override fun onTick(time: Long) = Unit

    fun onItemSelected(scrollbar: RecyclerScrollbarController, entry: ScrollbarSectionIndex.SectionEntry) {
        if (entry.isHeader) {
            // A header scrolls to the top only when the screen does not switch to the fab.
            if (!screen.transitionToFab()) {
                scrollToTop()
            }
        } else {
            if (listSubmitted) {
                screen.transitionToDock()
            }

            scrollbar.scrollToSection(entry)

            applySection(entry.section)
            screen.notifyScreenItems()
        }
    }

    fun setPending(item: ItemInfo, section: BaseScreenState) {
        pendingItem = item
        pendingSection = section
        // While a scroll runs nothing is posted; onScrollChanged posts it later through
        // restorePending once scrolling stops.
        if (!scrolling) {
            screen.post(ScrollEvent.SCROLL_TO_ITEM_INFO)
        }
    }

    fun onHideInHomeChanged(hide: Boolean) {
        hideInHome = hide
        updateVisibility()
    }

    fun onItemsChanged(items: List<ScrollbarSectionIndex.SectionEntry>) {
        this.items = items
        // Until a swipeable section is shown, new entries are only stored; onSectionChanged
        // publishes them then.
        if (listSubmitted) {
            itemsData.setValue(this.items)
        }
    }

    override fun onPause() {
        cancelScroll()
    }

    fun onSectionChanged(section: BaseScreenState) {
        if (section.isSwipeable()) {
            // The flag keeps repeated swipeable sections from publishing the same list again.
            if (!listSubmitted) {
                itemsData.setValue(items)
                listSubmitted = true
            }
        } else {
            // currentSection changes only for non-swipeable sections, so scroll-end activation
            // keeps using the last such section.
            currentSection = section
            listSubmitted = false
            itemsData.setValue(section.getDecorations())
        }
    }

    fun onScrollChanged(
        scrollbar: RecyclerScrollbarController,
        newScrolling: Boolean,
        @Suppress("UNUSED_PARAMETER") index: Int
    ) {
        // scrolling is set before restorePending so that the repeated setPending sees the scroll
        // as stopped and posts the event.
        scrolling = newScrolling
        if (!newScrolling) {
            // Ranges are reported only while the screen still shows currentSection, but
            // tryActivate runs on every item either way.
            val restoreMoved = screen.screenState == currentSection
            // With no current section set, there are no items to activate; the pending item and
            // onScrollingChanged(false) are still delivered.
            val items = currentSection?.itemList ?: emptyList()
            restorePending()
            var startIndex = 0
            // Each run of items that activate ends at an item that does not, or at the end of the list
            for (index in 0..items.size) {
                // The index runs one past the end so the last run is flushed. Example: results
                // true, true, false, true give notifyRange(0, 2) and notifyRange(3, 1); an empty
                // list reports nothing.
                if (index >= items.size || !items[index].tryActivate()) {
                    if (restoreMoved) {
                        val count = index - startIndex
                        if (count > 0) {
                            screen.notifyRange(startIndex, count)
                        }
                    }
                    startIndex = index + 1
                }
            }
        } else {
            // When a new scroll starts, any scroll the scrollbar itself is driving is cancelled.
            scrollbar.cancelScroll()
        }
        callback.onScrollingChanged(newScrolling)
    }

    fun isScrolling(): Boolean = scrolling

    fun scrollToTop() {
        screen.post(ScrollEvent.SCROLL_TO_TOP)
    }

    /**
     * The default argument reads the current screen on each call, and callers may pass another
     * value instead.
     */
    fun updateVisibility(isHomeScreen: Boolean = screen.currentScreen == Screen.HOME) {
        val visible = !(isHomeScreen && hideInHome)
        // Only real changes are set, so observers are not notified again; the first call always
        // sets, since the value starts null.
        if (visibilityData.value != visible) {
            visibilityData.setValue(visible)
        }
    }

    fun cancelRecyclerScroll() {
        screen.post(ScrollEvent.SCROLL_RECYCLER_VIEW_CANCEL)
    }

    fun getItemsData(): MutableLiveData<List<ScrollbarSectionIndex.SectionEntry>> = itemsData
    fun getVisibilityData(): MutableLiveData<Boolean> = visibilityData

    private fun applySection(section: NavItem) {
        // Does nothing until a non-swipeable section has been recorded.
        currentSection?.itemList?.forEach {
            it.setActiveFromScrollbar(section)
        }
    }

    private fun restorePending() {
        if (pendingItem != null && pendingSection != null) {
            setPending(pendingItem!!, pendingSection!!)
        }
    }

    private fun cancelScroll() {
        screen.post(ScrollEvent.SCROLL_CANCEL)
    }
}
