/*
 * Draws a vertical section index for a RecyclerView along one edge of the view and turns touches
 * on it into scroll requests and section selections. setSections, onSizeChanged and
 * onLayoutChanged feed updateSectionLayout, which sizes the track, and updateThumbLayout splits it
 * into equal rows that drawSections paints as labels or icons. A drag goes through onTouchEvent:
 * computeThumbTravel sets how far the handle and nearby rows push inward, updateScrollPosition
 * moves the track, and sectionIndexAt picks the row. Row changes are reported to the host's
 * scrollbar controller through a 64 ms throttle. pressAnimator fades the labels in and out through
 * labelTransition, while dragAnimator sets pressProgress, which blends the track between its
 * resting and dragged positions.
 */
package dralalio.launcher.scrollbar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.scrollbar.ScrollbarSectionIndex.SectionEntry
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.util.ViewUtils
import dralalio.launcher.util.SwitchCaseException
import weather.ParentInterceptor
import weather.WorkspaceLayoutMetrics
import kotlin.math.abs
import kotlin.math.pow

/**
 * Registers as a layout listener so that a change in widget padding updates both the scroll offset
 * and the track geometry.
 */
class RecyclerScrollbarController(
    private val host: LauncherImpl,
    private val scrollbarView: ScrollbarView,
    private val handleView: ScrollbarHandle,
    private val recyclerView: RecyclerView,
    private val parentInterceptor: ParentInterceptor
) : WorkspaceLayoutMetrics.LayoutListener {

    private val resources = host.context.resources
    /**
     * Receives onScrollChanged when a drag starts and ends, and onItemSelected when the throttled
     * section selection fires.
     */
    private val callback  = host.scrollbarController

    private val scrollbarWidth     = resources.getDimension(R.dimen.scrollbar_width)
    private val halfScrollbarWidth = scrollbarWidth / 2f
    private val horizontalMargin   = resources.getDimension(R.dimen.tile_horizontalMargin)
    private val endMargin          = resources.getDimension(R.dimen.tile_horizontalMargin_end_combined)
    private val pressedOffset      = resources.getDimension(R.dimen.scrollbar_pressed_offset)
    /**
     * Set to a third of the double-tap slop; a second ACTION_DOWN must land this close to the
     * first one to count as a double tap.
     */
    private val touchSlop          = ViewConfiguration.get(scrollbarView.context).scaledDoubleTapSlop * 0.33f
    private val handleMargin       = resources.getDimension(R.dimen.scrollbar_handle_margin)
    private val handleDiameter     = resources.getDimension(R.dimen.scrollbar_handle_diameter)
    private val handleRadius       = handleDiameter / 2f

    private val textSize = resources.getDimensionPixelSize(R.dimen.primary_text_size).toFloat()

    private val labelPaint: Paint
    private val iconSize: Float

    /**
     * Throttle state for section changes. The first change moves IDLE to SCROLLED and reports at
     * once. Any further change inside the 64 ms window moves it to BLOCKED_SCROLL, which defers
     * the report until scrollCheckTask runs.
     */
    private var scrollState   = ScrollState.IDLE
    private var downX         = 0f
    private var downY         = 0f
    private var lastTouchTime = 0L
    private var lastTouchX    = 0f
    private var touchY        = 0f
    private var dragging      = false
    private var pressedOnEdge = false
    private var forceVisible  = false
    private var currentLabel: String? = null

    private var currentEntry: SectionEntry? = null
    private var currentSection: NavItem? = null
    private var sections: List<SectionEntry> = emptyList()
    /**
     * Holds -1 when no drag is active, so the first MOVE of a drag always counts as a section
     * change.
     */
    private var activeIndex   = -1
    /**
     * Used as the offset in scrollToPositionWithOffset, which keeps the target item below the
     * widget padding.
     */
    private var scrollOffset  = 0

    private val pressAnimator: ValueAnimator
    private val dragAnimator: ValueAnimator

    /**
     * Null means visibility has not been evaluated yet, so the first updateVisibility call always
     * starts or reverses pressAnimator.
     */
    private var visibleState: Boolean? = null
    private var pressProgress = 0f
    private var labelTransition = 0f
    private var textBaselineOffset = 0f
    private var iconDrawable: Drawable? = null

    private var viewWidth             = 0f
    private var contentStart          = 0f
    private var contentEnd            = 0f
    private var bottomBoundary        = 0f
    private var handleZoneStart       = 0f
    private var handleZoneEnd         = 0f
    private var trackLeft            = 0f
    private var sectionHeight         = 0f
    private var sectionFraction   = 0f
    private var sectionCount  = 0
    private var sectionSpan         = 0f
    private var labelY            = 0f
    private var labelX            = 0f
    private var iconOffsetY   = 0f
    private var iconOffsetX   = 0f
    /**
     * thumbOffset is the current top of the track, and targetScrollOffset is its resting top.
     * thumbTravel is the horizontal push in pixels, and elasticity is that push as a fraction of
     * viewWidth.
     */
    private var thumbOffset       = 0f
    private var targetScrollOffset= 0f
    private var thumbTravel       = 0f
    private var elasticity        = 0f

    private var isAnimatingPress = false
    private var trackRect   = RectF()

    /**
     * Myloooper() is null off a looper thread, so the controller must be constructed on a thread
     * that has a Looper, such as the main thread.
     */
    private val handler = Handler(Looper.myLooper()!!)
    /**
     * If more section changes arrived during the window, the task re-arms through
     * scheduleScrollCheck, which reports the newest entry. Otherwise it returns to IDLE. While the
     * finger keeps crossing rows, onItemSelected therefore fires at most once per 64 ms.
     */
    private val scrollCheckTask = Runnable {
        if (scrollState == ScrollState.BLOCKED_SCROLL) {
            scrollState = ScrollState.SCROLLED
            scheduleScrollCheck()
        } else {
            scrollState = ScrollState.IDLE
        }
    }

    init {
        // Drives labelTransition through FractionOffsetListener, sliding the labels in or out as
        // the scrollbar appears or hides.
        pressAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = resources.getInteger(R.integer.scrollbar_animation_time_press).toLong()
            addUpdateListener(FractionOffsetListener(this, this@RecyclerScrollbarController))
        }
        // Drives pressProgress through PressProgressListener. isAnimatingPress is true only while
        // it runs, and the final invalidate repaints the settled state.
        dragAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = resources.getInteger(R.integer.scrollbar_animation_time_press).toLong()
            addUpdateListener(PressProgressListener(this, this@RecyclerScrollbarController))
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    isAnimatingPress = true
                }
                override fun onAnimationEnd(animation: Animator) {
                    isAnimatingPress = false
                    scrollbarView.invalidate()
                }
            })
        }

        // Builds the paint from a configured copy and then applies a bold typeface resolved by the
        // font manager.
        labelPaint = Paint(Paint().apply {
            color = scrollbarView.textColorOnWallpaper
            isAntiAlias = true
            textSize = this@RecyclerScrollbarController.textSize
        }).apply {
            typeface = host.fontManager.resolveTypeface(Typeface.DEFAULT_BOLD)
        }
        // Icons are sized at 4/3 of the width of "M" at label size, so icon rows scale with the
        // text.
        iconSize = labelPaint.measureText("M") * 1.3333334f
        labelPaint.apply {
            val shadowColor = scrollbarView.textShadowColorOnWallpaper
            // The shadow layer is applied only when the shadow color has a nonzero alpha.
            if (Color.alpha(shadowColor) > 0) {
                setShadowLayer(resources.getInteger(R.integer.shadow_radius).toFloat(), 0f, resources.getInteger(R.integer.shadow_dy).toFloat(), shadowColor)
            }
        }
    }

    override fun onLayoutChanged(metrics: WorkspaceLayoutMetrics) {
        scrollOffset = metrics.widgetPaddingTotal
        updateSectionLayout()
    }

    fun setHandleColor(backgroundColor: Int, textColor: Int) {
        handleView.setHandleColor(backgroundColor, textColor)
    }

    /**
     * Has no effect unless the RecyclerView uses a LinearLayoutManager.
     */
    fun scrollToPosition(position: Int) {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            layoutManager.scrollToPositionWithOffset(position, scrollOffset)
        }
    }

    /**
     * Replaces the list, then recomputes the geometry and visibility, because both depend on the
     * section count.
     */
    fun setSections(newSections: List<SectionEntry>) {
        sections = newSections
        updateSectionLayout()
        updateVisibility()
    }

    fun scrollToSection(section: SectionEntry) {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            layoutManager.scrollToPositionWithOffset(section.index, scrollOffset)
        }
    }

    fun setForceVisible(visible: Boolean) {
        if (forceVisible != visible) {
            forceVisible = visible
            updateVisibility()
            scrollbarView.invalidate()
        }
    }

    fun isInLeftMargin(x: Float): Boolean {
        return x <= horizontalMargin
    }

    /**
     * Skips drawing unless the scrollbar is shown or one of the animations is running. Each pass
     * reassigns the shared layout fields for every row.
     */
    fun drawSections(canvas: Canvas) {
        if (!dragging && !forceVisible && !isAnimatingPress && !pressAnimator.isRunning) return
        sectionCount = sections.size
        if (sectionCount == 0) return
        for (i in 0 until sectionCount) {
            sectionFraction = (i + 1).toFloat() / sectionCount
            val section = sections[i].section
            currentSection = section
            when (section) {
                is LabelSection -> {
                    currentLabel = section.label
                    // Moves the label from one scrollbar width beyond trackLeft toward the centre
                    // of the track as labelTransition goes from 0 to 1. For example, with a width
                    // of 40 and a text width of 20, labelX is trackLeft+40 at 0 and trackLeft+10
                    // at 1.
                    labelX = trackLeft + (scrollbarWidth + ((scrollbarWidth - labelPaint.measureText(currentLabel)) / 2f - scrollbarWidth) * labelTransition)
                    // Gives the distance, in track fractions, between this row's bottom edge and
                    // the touch point shifted down by half a row. With 4 rows on a track at top 0
                    // and 400 tall, a touch at 150 gives 0.5, which equals row 1's fraction. That
                    // yields 0 and the full push for the row under the finger.
                    val elasticFraction = sectionFraction - (touchY - trackRect.top + sectionHeight / 2) / trackRect.height()
                    labelX -= computeElasticOffset(elasticFraction) * thumbTravel
                    // Places the baseline so that the text box sits centred in row i. The ascent
                    // is negative, so subtracting it moves the baseline down.
                    labelY = trackRect.top + sectionHeight * i + textBaselineOffset - labelPaint.ascent()
                    canvas.drawText(currentLabel!!, labelX, labelY, labelPaint)
                }
                is TintedIconItem -> {
                    iconDrawable = section.getIcon(scrollbarView.context, scrollbarView.onWallpaperDark)
                    labelX = trackLeft + (scrollbarWidth + (iconOffsetX - scrollbarWidth) * labelTransition)
                    val elasticFraction = sectionFraction - (touchY - trackRect.top + sectionHeight / 2) / trackRect.height()
                    labelX -= computeElasticOffset(elasticFraction) * thumbTravel
                    labelY = trackRect.top + sectionHeight * i + iconOffsetY
                    iconDrawable!!.setBounds(labelX.toInt(), labelY.toInt(), (labelX + iconSize).toInt(), (labelY + iconSize).toInt())
                    iconDrawable!!.draw(canvas)
                }
                else -> throw SwitchCaseException(section.kind)
            }
        }
    }

    // Returns true if the scrollbar consumed the event.
    fun onTouchEvent(event: MotionEvent): Boolean {
        // Only DOWN and MOVE are processed. UP and CANCEL end any drag with animation and leave
        // the event unconsumed.
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {}
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                stopDragging(animate = true)
                return false
            }
            else -> return false
        }

        if (sections.isEmpty()) return false

        if (event.action == MotionEvent.ACTION_DOWN) {
            // A second tap within 300 ms and within touchSlop of the previous down locks the
            // screen when locking is available. This branch does not update the recorded down
            // position or time.
            if (event.eventTime - lastTouchTime <= 300
                && abs(event.x - downX) <= touchSlop
                && abs(event.y - downY) <= touchSlop
                && host.lockScreenManager.isLockAvailable) {
                host.lockScreenManager.tryLock()
                return true
            } else {
                lastTouchTime = event.eventTime
                downX = event.x
                downY = event.y
                // A press below the toolbar line is consumed without starting a drag, except in
                // the middle zone set by handleZoneStart and handleZoneEnd.
                if (event.y > bottomBoundary && (event.x < handleZoneStart || event.x > handleZoneEnd)) {
                    return true
                }
                // An edge press uses a fixed pressedOffset travel in computeThumbTravel. The edge
                // is the right margin in RTL and the left margin otherwise.
                pressedOnEdge = if (ViewUtils.isRtl()) isInRightMargin(event.x) else isInLeftMargin(event.x)
                dragging = true
                updateVisibility()
                parentInterceptor.setForceVisible(false)
                callback.onScrollChanged(this, true, activeIndex)
                touchY = event.y
                // Reverses the animation if it is already running, so a quick re-press turns it
                // back instead of restarting from 0.
                if (!dragAnimator.isRunning) {
                    dragAnimator.start()
                } else {
                    dragAnimator.reverse()
                }
            }
        }

        lastTouchX = event.x
        touchY = event.y

        if (dragging) {
            // Travel must be computed before the track moves and the rows are redrawn, because
            // both read thumbTravel and elasticity.
            computeThumbTravel()
            updateScrollPosition(invalidate = true)
            val sectionIndex = sectionIndexAt(event.y)
            if (activeIndex != sectionIndex) {
                activeIndex = sectionIndex
                // A new row updates the handle and feeds the throttle state machine. In
                // BLOCKED_SCROLL only the current entry changes, and scrollCheckTask picks it up
                // later.
                setCurrentSection(sections[sectionIndex])
                when (scrollState) {
                    ScrollState.IDLE -> {
                        scrollState = ScrollState.SCROLLED
                        scheduleScrollCheck()
                    }
                    ScrollState.SCROLLED -> scrollState = ScrollState.BLOCKED_SCROLL
                    else -> {}
                }
            }
            updateHandlePosition()
            return true
        }
        updateHandlePosition()
        return false
    }

    fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        viewWidth = w.toFloat()
        updateSectionLayout()
    }

    fun smoothScrollToTop() {
        recyclerView.layoutManager?.smoothScrollToPosition(recyclerView, null, 0)
    }

    fun cancelScroll() {
        recyclerView.stopScroll()
    }

    /**
     * With animate, dragAnimator is reversed so that pressProgress falls and updateScrollPosition
     * eases the track back. Without it, travel is cleared and the track snaps to its resting
     * offset.
     */
    fun stopDragging(animate: Boolean) {
        if (!dragging) return
        scrollState = ScrollState.IDLE
        if (animate) {
            dragAnimator.reverse()
        } else {
            thumbTravel = 0f
            elasticity = 0f
            thumbOffset = targetScrollOffset
            updateThumbLayout(true)
        }
        activeIndex = -1
        setCurrentSection(null)
        dragging = false
        updateVisibility()
        // Posted so that it runs after the current event. It only restores the parent and reports
        // the end of the drag if no new drag has started by then, and the reported index is -1.
        handler.post {
            if (!dragging) {
                parentInterceptor.setForceVisible(true)
                callback.onScrollChanged(this, false, activeIndex)
            }
        }
    }

    fun isInRightMargin(x: Float): Boolean {
        return x >= viewWidth - endMargin
    }

    /**
     * A null entry ends the throttle immediately. Otherwise the entry is reported only while
     * dragging, and the check task is queued after 64 ms.
     */
    private fun scheduleScrollCheck() {
        val entry = currentEntry
        if (entry == null) {
            scrollState = ScrollState.IDLE
        } else {
            if (dragging) {
                callback.onItemSelected(this, entry)
            }
            handler.postDelayed(scrollCheckTask, 64L)
        }
    }

    private fun setCurrentSection(entry: SectionEntry?) {
        currentEntry = entry
        handleView.setCurrentSection(entry?.section)
    }

    /**
     * The scrollbar is visible when dragging or forced and there is at least one section.
     * pressAnimator runs only when this value changes.
     */
    private fun updateVisibility() {
        val shouldBeVisible = (dragging || forceVisible) && sections.isNotEmpty()
        if (visibleState == null || visibleState != shouldBeVisible) {
            visibleState = shouldBeVisible
            if (shouldBeVisible) {
                if (pressAnimator.isRunning) {
                    pressAnimator.reverse()
                } else {
                    pressAnimator.start()
                }
            } else {
                pressAnimator.reverse()
            }
        }
    }

    /**
     * Clamps y to the track and maps it to a row. For example, with top 100, height 400 and 4
     * rows, y=250 gives 150/100 = row 1.
     */
    private fun sectionIndexAt(y: Float): Int {
        val count = sections.size
        if (count == 0) return -1
        if (y < trackRect.top) return 0
        if (y >= trackRect.top + trackRect.height()) return count - 1
        return ((y - trackRect.top) / (trackRect.height() / count)).toInt()
    }

    private fun setPressProgressValue(progress: Float) {
        pressProgress = progress
    }

    /**
     * Places the track at the trailing edge, which is the right in LTR and the left in RTL, with a
     * height of sectionSpan, and derives the per-row centring offsets from the row height.
     */
    private fun updateThumbLayout(invalidate: Boolean) {
        if (sections.isNotEmpty()) {
            val isRtl = ViewUtils.isRtl()
            val left = if (isRtl) 0f else viewWidth - scrollbarWidth
            trackRect = RectF(left, thumbOffset, if (isRtl) scrollbarWidth else viewWidth, thumbOffset + sectionSpan)
            sectionHeight = trackRect.height() / sections.size
            textBaselineOffset = (sectionHeight - (labelPaint.descent() - labelPaint.ascent())) / 2f
            iconOffsetY = (sectionHeight - iconSize) / 2f
            iconOffsetX = (scrollbarWidth - iconSize) / 2f
            trackLeft = trackRect.left
        }
        if (invalidate) {
            scrollbarView.invalidate()
        }
    }

    /**
     * While dragging, the track moves only when the touch leaves it vertically, and its top or
     * bottom follows the finger within contentStart and contentEnd. The result is blended with the
     * resting offset by pressProgress. For example, with a target of 200, a touch at 120, a
     * contentStart of 100 and progress 0.5, the top becomes 160.
     */
    private fun updateScrollPosition(invalidate: Boolean) {
        if (dragging) {
            if (touchY < thumbOffset) {
                val clampedY = touchY.coerceAtLeast(contentStart)
                thumbOffset = clampedY * pressProgress + targetScrollOffset * (1f - pressProgress)
                updateThumbLayout(invalidate)
            } else if (touchY > thumbOffset + sectionSpan) {
                val clampedEnd = touchY.coerceAtMost(contentEnd)
                thumbOffset = (clampedEnd - sectionSpan) * pressProgress + targetScrollOffset * (1f - pressProgress)
                updateThumbLayout(invalidate)
            }
        } else {
            // After a drag, this eases thumbOffset back to targetScrollOffset as pressProgress
            // falls to 0.
            thumbOffset = targetScrollOffset * (1f - pressProgress) + thumbOffset * pressProgress
            updateThumbLayout(invalidate)
        }
    }

    // Bell-shaped falloff: sections close to the touch point are pushed furthest.
    private fun computeElasticOffset(offset: Float): Float {
        if (elasticity == 0f || (!isAnimatingPress && !dragging)) return 0f
        var result = 2.0.pow((-4 * offset * offset).toDouble() * (1 / elasticity)).toFloat()
        if (ViewUtils.isRtl()) result = -result
        if (isAnimatingPress) result *= pressProgress
        return result
    }

    private fun updateSectionLayout() {
        if (sections.isNotEmpty()) {
            val metrics = host.layoutMetrics
            contentStart = metrics.topPadding.toFloat()
            contentEnd = (metrics.height - metrics.bottomPadding).toFloat()
            bottomBoundary = (metrics.height - metrics.toolbarHeight).toFloat()
            // Sets the middle touch zone to start 36 dp in from each side, scaled by the display
            // density.
            handleZoneStart = 36f * metrics.density
            handleZoneEnd = viewWidth - handleZoneStart
            sectionSpan = metrics.computeScrollbarOffset(sections.size).toFloat()
            targetScrollOffset = metrics.getPaddingTop(contentStart.toInt(), metrics.bottomPadding, sectionSpan.toInt()).toFloat()
            // During a drag the track keeps its dragged position, and only the resting target is
            // updated.
            if (!dragging) {
                thumbOffset = targetScrollOffset
            }
            updateThumbLayout(true)
        } else {
            scrollbarView.invalidate()
        }
    }

    /**
     * Places the handle beside the track centre on the inner side, pushed further inward by
     * thumbTravel, and centres it vertically on the finger.
     */
    private fun updateHandlePosition() {
        val handleX = if (ViewUtils.isRtl()) {
            trackLeft + trackRect.width() / 2f + thumbTravel + handleMargin
        } else {
            trackLeft + trackRect.width() / 2f - thumbTravel - handleMargin - handleDiameter
        }
        handleView.setX(handleX)
        handleView.setY(touchY - handleRadius)
        handleView.invalidate()
    }

    /**
     * An edge press uses a fixed travel of pressedOffset. Otherwise the travel is the touch's
     * distance from the trailing edge plus pressedOffset, capped so the handle stays inside the
     * view. For example, with a width of 1000, x of 700 and an offset of 20, the travel is 320 and
     * elasticity is 0.32.
     */
    private fun computeThumbTravel() {
        val rawTravel: Float
        val maxTravel: Float
        if (pressedOnEdge) {
            rawTravel = pressedOffset
            maxTravel = pressedOffset
        } else {
            maxTravel = viewWidth - halfScrollbarWidth - handleMargin - handleDiameter - handleMargin
            rawTravel = (if (ViewUtils.isRtl()) lastTouchX else viewWidth - lastTouchX) + pressedOffset
        }
        thumbTravel = rawTravel.coerceAtMost(maxTravel).coerceAtLeast(0f)
        elasticity = thumbTravel / viewWidth
    }

    /**
     * Attached to pressAnimator, and maps its fraction to labelTransition.
     */
    private class FractionOffsetListener(private val animator: ValueAnimator, private val controller: RecyclerScrollbarController) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            controller.labelTransition = animator.animatedFraction
            controller.scrollbarView.invalidate()
        }
    }

    /**
     * Attached to dragAnimator. It updates pressProgress and repositions the track without an
     * inner invalidate, then repaints once.
     */
    private class PressProgressListener(private val animator: ValueAnimator, private val controller: RecyclerScrollbarController) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            controller.setPressProgressValue(animator.animatedFraction)
            controller.updateScrollPosition(false)
            controller.scrollbarView.invalidate()
        }
    }
}
