package dralalio.launcher.ui

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R

/**
 * Span count is the RecyclerView width divided by the column width, truncated and read once here,
 * e.g. 1080 / 120 = 9. A RecyclerView not yet measured has width 0, which gives 1 span.
 */
class HomeIconPackGridLayoutManager(context: Context, private val scrollDelegate: OverscrollTracker, recyclerView: RecyclerView) :
        GridLayoutManager(context, (recyclerView.width / context.resources.getDimension(R.dimen.icon_pack_grid_column_width)).toInt().coerceAtLeast(1)),
        OverscrollTracker.ScrollConsumer {

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        // Horizontal deltas go straight to the vertical scroll of the base class, bypassing the
        // delegate.
        return super.scrollVerticallyBy(dx, recycler, state)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        return scrollDelegate.consumeScroll(dy, recycler!!, state!!, this)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        scrollDelegate.onScrollStateChanged(state)
    }

    /**
     * Performs the part of a vertical scroll that the tracker hands on.
     */
    override fun scrollBy(amount: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        return super.scrollVerticallyBy(amount, recycler, state)
    }
}
