/*
 * updateListAsync just delegates to the subclass's updateHsiListAndScrollbarAsync. That method
 * passes the rows to setItems, which hands them to updateList, and the sections to setDecorations.
 * Any change to installed items starts that rebuild again on the launcher's coroutine scope.
 */
package weather

import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.ScrollbarSectionIndex
import kotlinx.coroutines.launch

/**
 * A list screen whose rows and fast scroller sections are built together by
 * [updateHsiListAndScrollbarAsync], under the title from [createTitle].
 */
abstract class BaseLauncherScreen(launcher: LauncherImpl, type: ScreenType) : ListScreen(launcher, type) {

    /**
     * The fast scroller sections of the rows shown now.
     */
    var sections: List<ScrollbarSectionIndex.SectionEntry> = emptyList()
        /**
         * Only setDecorations writes it.
         */
        private set

    /**
     * The header is built anew on every read, because createTitle is called each time.
     */
    override val header: ScreenHeader
        get() = createTitle()

    override val placeholder: IconResource
        get() = IconResource(context, R.drawable.ic_widgets_24dp)

    abstract fun createTitle(): ScreenHeader

    /**
     * Builds the rows and their sections; ends with [setItems] and [setDecorations].
     */
    abstract suspend fun updateHsiListAndScrollbarAsync()

    override suspend fun updateListAsync() {
        updateHsiListAndScrollbarAsync()
    }

    /**
     * The installed items changed, which may change the rows: they are built again.
     */
    override fun onItemsChanged(added: List<ItemInfo>, removed: List<ItemInfo>, updated: List<ItemInfo>) {
        // Every change launches its own rebuild. Nothing here cancels or merges earlier ones, so
        // several rebuilds may run at once.
        launcher.launch { updateListAsync() }
    }

    protected fun setItems(items: List<ListItemBase>) {
        updateList(items)
    }

    protected fun setDecorations(sections: List<ScrollbarSectionIndex.SectionEntry>) {
        this.sections = sections
    }
}
