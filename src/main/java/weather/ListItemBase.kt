/*
 * Base for list rows bound through HsiAdapter's view holder, each tied to a LauncherImpl owner, a
 * position and a key. Row state lives in flags: setIsActive and setFlagExpanded edit its bits and
 * isActive reads them. updateVisibility shows or hides the holder's view from that state and binds
 * content only for active rows. Equality and hash use itemKey alone, while hasSameFlagsAndPosition
 * compares display state, so the two checks tell identity apart from appearance. Subclasses that
 * implement ItemProvider gain drag support.
 */
package weather

import android.view.View
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.NavItem
import weather.HsiAdapter.HsiViewHolder as ViewHolder

abstract class ListItemBase(
    val owner: LauncherImpl,
    val position: Int,
    val itemKey: Long = ItemKeyGenerator.Default.nextKey()
) {
    protected val context = owner.context
    protected val controller = owner.launcherScreen

    // Bit 1: active, bit 2: expanded.
    open var flags = 1
    open val extraFlags = 0
    private val selected = false

    companion object

    fun updateVisibility(holder: ViewHolder) {
        val active = this.isActive
        // Visibility is written only when it differs from the active state; an inactive row
        // becomes INVISIBLE and so keeps its space in the layout.
        if (active != (holder.itemView.visibility == View.VISIBLE)) {
            holder.itemView.visibility = if (active) View.VISIBLE else View.INVISIBLE
        }
        if (active) {
            this.bindContent(holder)
        }
    }

    /**
     * Returns true only when this call turned an inactive row active.
     */
    fun tryActivate(): Boolean {
        if (this.isActive) {
            return false
        }
        this.setIsActive(true)
        return true
    }

    open fun startDrag(holder: ViewHolder, view: View): Boolean {
        // A drag starts only for an ItemProvider whose item is draggable, and true tells the
        // caller it began.
        if (this is ItemProvider) {
            val item = this.item
            if (item.isDraggable) {
                DragHelper.start(
                    this.owner,
                    holder.itemView,
                    item
                )
                return true
            }
        }
        return false
    }

    protected abstract fun bindContent(holder: ViewHolder)

    open fun onBindView(holder: ViewHolder, view: View) {
    }

    open fun onDimensionsChanged(width: Int, height: Int) {
        this.controller.removeItem(width)
    }

    fun setFlagExpanded(set: Boolean) {
        val currentFlags = this.flags
        this.flags = if (set) {
            currentFlags or 2
        } else {
            // Clearing ands with the inverse of 2, so flags 3 become 1 and the active bit stays.
            currentFlags and 2.inv()
        }
    }

    open fun setIsActive(set: Boolean) {
        val currentFlags = this.flags
        this.flags = if (set) (currentFlags or 1) else (currentFlags and 1.inv())
    }

    open val isActive: Boolean
        get() = (this.flags and 1) == 1

    fun setActiveFromScrollbar(navItem: NavItem) {
        // The row is active exactly when its navItem equals the scrollbar's, and the base navItem
        // is NavItem.none.
        this.setIsActive(this.navItem == navItem)
    }

    open val navItem: NavItem
        get() = NavItem.none

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ListItemBase) {
            return false
        }
        return this.itemKey == other.itemKey
    }

    override fun hashCode(): Int {
        return this.itemKey.hashCode()
    }

    override fun toString(): String {
        return "BTTD(Ow7v2ymkY/E=${this.position}, JAM=${this.itemKey})"
    }

    open fun hasSameFlagsAndPosition(other: ListItemBase): Boolean {
        return other.flags == this.flags && other.position == this.position
    }

    open fun hasSameItemKey(other: ListItemBase): Boolean {
        return this.itemKey == other.itemKey
    }

    open val isSelected: Boolean
        get() = this.selected

    /**
     * What the row hosts.
     */
    open val kind: HsiType
        get() = HsiType.NONE

    /**
     * Which of the layouts of its type the row uses.
     */
    open val layoutIndex: Int
        get() = 0

    /**
     * Whether a long press may drag the row.
     */
    open val supportsDrag: Boolean
        get() = this is ItemProvider
}
