package dralalio.launcher.ui

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import weather.HsiAdapter

/**
 * Grid Layout Manager for the home screen on tablets.
 *
 * Hands vertical scrolling to an [OverscrollTracker].
 */
class HomeTabletGridLayoutManager(context: Context,
                                  private val scrollDelegate: OverscrollTracker,
                                  adapter: HsiAdapter) :
        GridLayoutManager(context, COLUMN_SIZE),
        OverscrollTracker.ScrollConsumer {

    companion object {
        private const val COLUMN_SIZE = 2

    }

    init {
        // Each item's span within the two columns comes from the adapter through
        // HomeSpanSizeLookup.
        spanSizeLookup = HomeSpanSizeLookup(adapter)
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        // Horizontal deltas are applied as vertical scroll without going through the delegate.
        return super.scrollVerticallyBy(dx, recycler, state)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        // The delegate decides how much vertical scroll is used and receives this manager to
        // perform it.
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
