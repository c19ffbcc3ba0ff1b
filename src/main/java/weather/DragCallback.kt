/*
 * Bridges ItemTouchHelper to the home list. register must be called with a screen state before any
 * row can be dragged. getDragDirs and onMove ask that state through canSwap, and accepted moves
 * reorder the rows in the adapter.
 */
package weather

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag and swipe of home screen rows. A drag moves the row in [adapter] when the screen state
 * allows it; [swipeDirs] of 0 turns swiping off.
 */
class DragCallback(
    dragDirs: Int,
    swipeDirs: Int,
    private val adapter: HsiAdapter
) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    /**
     * The screen state whose rows are dragged; it decides which moves are allowed.
     */
    private var state: BaseScreenState? = null

    fun register(state: BaseScreenState) {
        this.state = state
    }

    /**
     * Only a row that the screen state lets move is dragged: one it allows to stay in place.
     */
    override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val position = viewHolder.adapterPosition
        // With no state registered, canSwap is not called and the result is not true, so the row
        // gets no drag directions.
        if (position == RecyclerView.NO_POSITION || state?.canSwap(position, position) != true) {
            return 0
        }
        return super.getDragDirs(recyclerView, viewHolder)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val from = viewHolder.adapterPosition
        val to = target.adapterPosition
        // A row that is being removed or not yet laid out has no adapter position, so the move is
        // refused.
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return false
        }
        if (state?.canSwap(from, to) == false) {
            return false
        }
        adapter.moveItem(from, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The swiped row is rebound at its position instead of removed, so it comes back;
        // updateItem ignores NO_POSITION.
        adapter.updateItem(viewHolder.adapterPosition)
    }
}
