package dralalio.launcher.ui

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * A recycler allows custom views to be cached for later use, thereby avoiding the
 * need for expensive re-creation and inflation of the view every time it is needed.
 *
 * The recycler holds at most one view for each layout, and only for layouts that have
 * already been obtained through it.
 */
class ViewRecycler {
    /**
     * Fixed-size stack of cached views for one layout; size counts the filled slots from index 0.
     */
    private class ScrapHeap(val capacity: Int) {
        val views = arrayOfNulls<View>(capacity)
        var size = 0
    }

    private val scrapHeaps = SparseArray<ScrapHeap>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> obtainView(layoutId: Int, context: Context, parent: ViewGroup): T {
        // The heap is made on first obtain, so recycleView keeps views only for layouts already
        // obtained. Capacity 1 holds one view per layout.
        val heap = scrapHeaps[layoutId] ?: ScrapHeap(1).also { scrapHeaps.put(layoutId, it) }

        if (heap.size > 0) {
            heap.size--

            val view = heap.views[heap.size]

            // Clears the slot so the heap no longer holds the view it hands out.
            heap.views[heap.size] = null

            return view as T
        }

        return LayoutInflater.from(context).inflate(layoutId, parent, false) as T
    }

    fun recycleView(layoutId: Int, view: View) {
        val heap = scrapHeaps[layoutId]

        // The view is dropped when the heap is full or the layout was never obtained.
        if (heap != null && heap.size < heap.capacity) {
            heap.views[heap.size] = view
            heap.size++
        }
    }
}
