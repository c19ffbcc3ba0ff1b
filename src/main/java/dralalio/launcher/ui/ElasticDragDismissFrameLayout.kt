/*
 * A FrameLayout that follows vertical drags with logarithmic resistance, reports them to
 * listeners, and dismisses once the drag passes a threshold. Drag input comes from two places:
 * touch moves seen in onInterceptTouchEvent, and, during an accepted vertical nested scroll, the
 * scroll deltas a child passes up. Both feed totalDrag and latch one direction flag. updateDrag
 * turns totalDrag into translationY and an optional scale. releaseDrag runs when the gesture ends
 * or the nested scroll stops, and either dispatches onDismissed or returns the view and clears the
 * state.
 */
package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import dralalio.launcher.util.Interpolators
import dralalio.launcher.R
import weather.clamp
import kotlin.math.abs
import kotlin.math.log10

class ElasticDragDismissFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    // configurable attribs
    private var dismissDistance = Float.MAX_VALUE
    /**
     * Fraction of the view height that becomes dismissDistance once the size is known; -1 means it
     * is not in use.
     */
    private var dismissRatio = -1f
    private var dragScale = 1f
    /**
     * True only when a scale attribute other than 1 is given; it gates the pivot changes and the
     * drag-time scaling.
     */
    private var scaleEnabled = false
    private var dragFactor = 0.8f

    // state tracking
    private var totalDrag = 0f
    /**
     * At most one direction flag is true. The first nonzero movement sets it, and it is cleared
     * when the drag returns past zero, on a release without dismiss, or by resetView.
     */
    private var draggingDown = false
    private var draggingUp = false
    /**
     * Only decides whether an ACTION_UP or ACTION_CANCEL ends the drag through releaseDrag.
     */
    private var isBeingDragged = false
    /**
     * While true, touch moves and touch release are ignored here, and the nested scroll callbacks
     * drive the drag.
     */
    private var nestedScrolling = false
    private var initialTouchY = 0f
    /**
     * releaseDrag skips the return animation when this is ACTION_DOWN.
     */
    private var lastAction = 0

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    /**
     * Listeners are notified in the order added; a listener added twice is notified twice, and
     * removeListener drops one entry.
     */
    private val listeners = mutableListOf<DragListener>()

    init {

        // The distance attribute wins over the fraction; the fraction is only stored here and is
        // turned into pixels in onSizeChanged.
        context.obtainStyledAttributes(attrs, R.styleable.ElasticDragDismissFrameLayout, 0, 0).run {
            if (hasValue(R.styleable.ElasticDragDismissFrameLayout_dragDismissDistance)) {
                dismissDistance = getDimensionPixelSize(R.styleable.ElasticDragDismissFrameLayout_dragDismissDistance, 0).toFloat()
            } else if (hasValue(R.styleable.ElasticDragDismissFrameLayout_dragDismissFraction)) {
                dismissRatio = getFloat(R.styleable.ElasticDragDismissFrameLayout_dragDismissFraction, dismissRatio)
            }
            if (hasValue(R.styleable.ElasticDragDismissFrameLayout_dragDismissScale)) {
                dragScale = getFloat(R.styleable.ElasticDragDismissFrameLayout_dragDismissScale, dragScale)
                scaleEnabled = dragScale != 1f
            }
            if (hasValue(R.styleable.ElasticDragDismissFrameLayout_dragElasticity)) {
                dragFactor = getFloat(R.styleable.ElasticDragDismissFrameLayout_dragElasticity, dragFactor)
            }
            recycle()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Recomputed on every size change: for example, height 2000 and fraction 0.25 give 500.
        if (dismissRatio > 0) {
            dismissDistance = h * dismissRatio
        }
    }

    /**
     * Only watches the gesture: it returns super's result, except when an ACTION_UP or
     * ACTION_CANCEL ends its own drag, which returns true.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        lastAction = ev.action
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                initialTouchY = ev.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!nestedScrolling && isBeingDragged) {
                    releaseDrag()
                    isBeingDragged = false
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!nestedScrolling) {
                    val y = ev.y
                    val yDiff = initialTouchY - y
                    if (!isBeingDragged && yDiff > touchSlop) {
                        isBeingDragged = true
                    } else if (yDiff < -touchSlop) {
                        isBeingDragged = true
                    }
                    // totalDrag ends up equal to yDiff, so the touch drag is measured from the
                    // down point, even inside touch slop. For example, down at 500 and now at 450
                    // gives 50, a positive step that latches draggingDown.
                    val dragged = yDiff - totalDrag
                    totalDrag += dragged
                    if (dragged < 0 && !draggingDown && !draggingUp) {
                        // started dragging UP
                        draggingUp = true
                        if (scaleEnabled) pivotY = height.toFloat()
                    } else if (dragged > 0 && !draggingUp && !draggingDown) {
                        // started dragging DOWN
                        draggingDown = true
                        if (scaleEnabled) pivotY = 0f
                    }
                    updateDrag()
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean {
        nestedScrolling = (nestedScrollAxes and ViewCompat.SCROLL_AXIS_VERTICAL) != 0
        // The flag is set only for the vertical scrolls taken, as only they are ended by
        // onStopNestedScroll.
        return nestedScrolling
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        // Only steps that reverse the current drag are taken before the child scrolls. With
        // draggingUp, totalDrag is negative, so a positive dy moves it back toward zero and is
        // reported as fully consumed.
        if ((draggingUp && dy > 0) || (draggingDown && dy < 0)) {
            applyDragDelta(dy)
            consumed[1] = dy
        }
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        // Whatever the child could not scroll, such as past the end of its content, becomes drag.
        applyDragDelta(dyUnconsumed)
    }

    override fun onStopNestedScroll(target: View) {
        nestedScrolling = false
        // Uses lastAction from the last intercepted touch event to choose between snapping and
        // animating back.
        releaseDrag()
    }

    /**
     * Adds a relative step, whereas the touch path sets totalDrag absolutely; a zero step returns
     * before any update is dispatched.
     */
    fun applyDragDelta(delta: Int) {
        if (delta == 0) return
        totalDrag += delta
        if (delta < 0 && !draggingDown && !draggingUp) {
            // started dragging UP
            draggingUp = true
            if (scaleEnabled) pivotY = height.toFloat()
        } else if (delta > 0 && !draggingUp && !draggingDown) {
            // started dragging DOWN
            draggingDown = true
            if (scaleEnabled) pivotY = 0f
        }
        updateDrag()
    }

    fun updateDrag() {
        // With dismissDistance 400 and totalDrag -400, progress is log10(2) ≈ 0.301 and offsetY ≈
        // 0.301 × 400 × 0.8 ≈ 96, which stays positive for draggingUp; a dragScale of 0.9 then
        // gives a scale of about 0.97.
        var progress = log10(1.0 + abs(totalDrag) / dismissDistance).toFloat()
        var offsetY = progress * dismissDistance * dragFactor
        if (draggingDown) {
            offsetY *= -1
        }
        translationY = offsetY
        if (scaleEnabled) {
            val scale = 1 - (1 - dragScale) * progress
            scaleX = scale
            scaleY = scale
        }

        // When the drag comes back to or past zero, the state resets so the next movement can
        // latch a new direction, and listeners receive zeros.
        if ((draggingUp && totalDrag >= 0) || (draggingDown && totalDrag <= 0)) {
            // stopped dragging beyond origin
            totalDrag = 0f
            draggingDown = false
            draggingUp = false
            progress = 0f
            offsetY = 0f
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
        }
        dispatchDragUpdate(progress, offsetY, clamp(abs(totalDrag) / dismissDistance, 1f), totalDrag)
    }

    private fun releaseDrag() {
        // A dismiss leaves translation, scale, totalDrag and the flags as they are. While
        // dismissDistance is still Float.MAX_VALUE, finite drags never take this branch.
        if (abs(totalDrag) >= dismissDistance) {
            dispatchDismiss()
        } else {
            // When the last intercepted action was ACTION_DOWN the view snaps back at once;
            // otherwise it animates back over 200 ms.
            if (lastAction == MotionEvent.ACTION_DOWN) {
                translationY = 0f
                scaleX = 1f
                scaleY = 1f
            } else {
                animate()
                        .translationY(0f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(200L)
                        .setInterpolator(Interpolators.decelerate())
                        .setListener(null)
                        .start()
            }
            totalDrag = 0f
            draggingDown = false
            draggingUp = false
            dispatchDragUpdate(0f, 0f, 0f, 0f)
        }
    }

    /**
     * Resets translation Y and scale XY, either immediately or animated, and clears the drag state.
     */
    fun resetView(immediate: Boolean) {
        if (immediate) {
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
        } else {
            animate()
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(200L)
                    .setInterpolator(Interpolators.decelerate())
                    .setListener(null)
                    .start()
        }
        // Unlike releaseDrag, no drag update is dispatched, so listeners keep the last values they
        // received.
        totalDrag = 0f
        draggingDown = false
        draggingUp = false
    }

    fun addListener(listener: DragListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: DragListener) {
        listeners.remove(listener)
    }

    private fun dispatchDismiss() {
        listeners.forEach { it.onDismissed() }
    }

    private fun dispatchDragUpdate(progress: Float, offset: Float, ratio: Float, totalDrag: Float) {
        listeners.forEach { it.onDragUpdate(progress, offset, ratio, totalDrag) }
    }

    /**
     * onDragUpdate receives progress, the signed translation, the clamped distance ratio and the
     * raw totalDrag; onDismissed fires on a release with abs(totalDrag) at least dismissDistance.
     */
    interface DragListener {

        fun onDragUpdate(progress: Float, dragOffset: Float, ratio: Float, totalDrag: Float)
        fun onDismissed()
    }

}
