/*
 * A BaseMotionLayout that passes leftover vertical nested scroll to an attached RubberBandLayout
 * as overscroll, and asks it to animate back to zero when the nested scroll stops; with none
 * attached, only the base behaviour runs.
 */
package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import weather.BaseMotionLayout

class MotionLayoutRubberBandChild @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : BaseMotionLayout(context, attrs, defStyleAttr) {

    var rubberBandLayout: RubberBandLayout? = null

    override fun onStopNestedScroll(child: View, type: Int) {
        super.onStopNestedScroll(child, type)
        rubberBandLayout?.animateOverscroll(0f)
    }

    override fun onNestedScroll(
            target: View,
            dxConsumed: Int,
            dyConsumed: Int,
            dxUnconsumed: Int,
            dyUnconsumed: Int,
            type: Int,
            consumed: IntArray?) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed)
        // Only a nonzero unconsumed dy is passed on, as a raw pixel step.
        if (dyUnconsumed != 0) {
            rubberBandLayout?.setOverscroll(dyUnconsumed)
        }
    }

}
