package dralalio.launcher.ui

import androidx.recyclerview.widget.RecyclerView

/**
 * Provides "rubber band" calculations and events for when a RecyclerView has overscrolled in any direction.
 */
class OverscrollTracker(
    private val layout: RubberBandLayout
) {
    interface OverscrollCallback {
        /**
         * Called when a scroll leaves part of its amount unconsumed
         * @param reversed true if the unconsumed amount is negative
         */
        fun onDirectionChanged(reversed: Boolean)

        /**
         * Called when the scrolling has stopped and the overscroll is being cleared
         */
        fun onReset()
    }

    interface ScrollConsumer {
        /**
         * Consumes some of the scroll amount
         */
        fun scrollBy(amount: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int
    }

    private var accumulatedOffset = 0

    var callback: OverscrollCallback? = null

    /**
     * Should be called when the scroll state of the RecyclerView is changed, so the overscroll can reset itself.
     */
    fun onScrollStateChanged(newState: Int) {
        // Resets only when an overscroll was recorded, so repeated idle states do not call onReset
        // again.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && accumulatedOffset != 0) {
            accumulatedOffset = 0
            callback?.onReset()
            layout.animateOverscroll(0f)
        }
    }

    /**
     * Should be used in place of the normal scroller. Passes the scroll on to [consumer] and turns
     * any amount it leaves unconsumed into overscroll of the layout.
     */
    fun consumeScroll(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State, consumer: ScrollConsumer): Int {
        // Applies only after a scroll left part unconsumed and the layout is still overscrolled.
        if (accumulatedOffset != 0 && layout.overscroll != 0f) {
            // While overscrolled against the direction of the last unconsumed scroll, only the overscroll moves
            if (!((accumulatedOffset < 0 && layout.overscroll < 0f) || (accumulatedOffset > 0 && layout.overscroll >= 0f))) {
                // The layout gets the raw dy, not the accumulated amount.
                layout.overscroll = dy.toFloat()
                // Nothing is passed to the consumer; it still returns its result for zero.
                return consumer.scrollBy(0, recycler, state)
            }
        }

        return consumer.scrollBy(dy, recycler, state).also { consumed ->
            accumulatedOffset = dy - consumed
            if (accumulatedOffset != 0) {
                callback?.onDirectionChanged(accumulatedOffset < 0)
                layout.overscroll = dy.toFloat()
            }
        }
    }
}
