/*
 * Keeps a screen's rows in itemsList and pushes a copy of them to the launcher's home list
 * whenever they change or the screen resumes; when it hides, it pushes an empty list. Subclasses
 * fill the rows by calling updateList from updateListAsync, which onViewCreated starts in the
 * launcher's coroutine scope. Two screens are equal when they share both class and type.
 */
package weather

import android.content.Context
import android.view.View
import dralalio.launcher.core.LauncherImpl
import kotlinx.coroutines.launch

/**
 * A screen shown over the home list: a [header] and rows of [ListItemBase] that
 * [updateListAsync] loads once the screen's view exists. [type] tells the search bar what the
 * screen holds.
 */
abstract class ListScreen(val launcher: LauncherImpl, val type: ScreenType) {

    protected val context: Context = launcher.context

    abstract val header: ScreenHeader

    /** Whether the search bar filters this screen. */
    open val isSearchEnabled: Boolean get() = true

    /** Shown in the search bar while it is empty. */
    abstract val placeholder: IconResource

    /** The rows shown now. */
    protected val itemsList: MutableList<ListItemBase> = ArrayList()

    /** Where the navigation comes back to when the user leaves this screen through a choice. */
    protected val selection = Selection()

    inner class Selection {
        fun key(): ScreenType = type
    }

    abstract suspend fun updateListAsync()

    abstract fun onItemsChanged(added: List<ItemInfo>, removed: List<ItemInfo>, updated: List<ItemInfo>)

    /**
     * Replaces all rows at once and submits them; passing an empty list clears the screen.
     */
    protected fun updateList(items: List<ListItemBase>) {
        itemsList.clear()
        itemsList.addAll(items)
        notifyItemsChanged()
    }

    /** Hands the current rows to the home list. */
    protected fun notifyItemsChanged() {
        // A copy is sent so later changes to itemsList do not alter the list the home list holds.
        launcher.launcherScreen.submitItems(itemsList.toList(), false)
    }

    open fun onViewCreated(view: View) {
        launcher.launch { updateListAsync() }
    }

    /** True when this screen is the one shown, so a choice made on it may navigate away. */
    open fun saveSelection(): Boolean = launcher.launcherScreen.screenType == type

    open fun onResume() {
        notifyItemsChanged()
    }

    /** The rows leave the home list with the screen; [itemsList] keeps them for [onResume]. */
    open fun onHide() {
        launcher.launcherScreen.submitItems(emptyList(), false)
    }

    override fun equals(other: Any?): Boolean =
        this === other || (other is ListScreen && other.javaClass == javaClass && other.type == type)

    /**
     * Hashes only the type, which equal screens always share.
     */
    override fun hashCode(): Int = type.hashCode()
}
