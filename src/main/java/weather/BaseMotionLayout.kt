/*
 * Joins vertical nested scrolling as both parent and child. When a child starts a vertical scroll,
 * this layout accepts it and starts its own nested scroll with its parents. It then passes each
 * pre-scroll and scroll step up, and it stops its own scroll when the child stops. The helper
 * records the accepted axes that getNestedScrollAxes reports.
 */
package weather

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.NestedScrollingParent2
import androidx.core.view.NestedScrollingParentHelper
import androidx.core.view.ViewCompat

/**
 * A layout that takes part in the vertical nested scrolling of its children and relays it to its
 * own nested scrolling parents, so a subclass can act on the scroll its children leave unconsumed.
 */
open class BaseMotionLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), NestedScrollingParent2 {
    private val parentHelper = NestedScrollingParentHelper(this)

    /**
     * Only the vertical bit is tested, so a scroll on both axes is accepted too.
     */
    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean =
        axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0

    override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {
        parentHelper.onNestedScrollAccepted(child, target, axes, type)
        // Starting this layout's own nested scroll is what lets the dispatch calls below reach its
        // parents.
        startNestedScroll(axes)
    }

    override fun onStopNestedScroll(target: View, type: Int) {
        parentHelper.onStopNestedScroll(target, type)
        // Ends the nested scroll that was started on accept, so the layout's parents see the
        // gesture finish.
        stopNestedScroll()
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        // The older form forwards with a null consumed array, so subclasses need to override only
        // the form that takes consumed.
        onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, null)
    }

    /**
     * Hands the scroll on to this layout's own nested scrolling parents. [consumed] is not used
     * here; a subclass that takes part of the scroll may record it there.
     */
    open fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray?) {
        dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, null)
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        // Parents may fill consumed before the child scrolls; this layout takes no share of the
        // scroll itself.
        dispatchNestedPreScroll(dx, dy, consumed, null)
    }

    override fun getNestedScrollAxes(): Int = parentHelper.nestedScrollAxes
}
