/*
 * Fades the top and bottom edges of a rubber-band layout's content, and hands scrollbar drawing
 * and touches to an optional controller. Padding, size and fade-length changes only set bits in
 * pendingUpdates. dispatchDraw rebuilds the matching gradient on the next draw, draws the children
 * into an offscreen layer and masks the edge strips with DST_IN paints. draw runs the controller
 * after all of that, so its sections appear on top and unfaded.
 */
package dralalio.launcher.scrollbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import weather.MathUtils
import weather.StyleHelper

import dralalio.launcher.R
import dralalio.launcher.ui.RubberBandLayout

class ScrollbarView
@JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : RubberBandLayout(context, attrs, defStyle) {
    // When null, no sections are drawn, interception returns false and touches go to the base
    // layout.
    var scrollbar: RecyclerScrollbarController? = null

    val textColorOnWallpaper: Int = StyleHelper.getColor(context, R.attr.onWallpaperColor)
    val textShadowColorOnWallpaper: Int = StyleHelper.getColor(context, R.attr.shadowColorOnWallpaper)
    val onWallpaperDark: Boolean = StyleHelper.getBoolean(context, R.attr.isOnWallpaperDark)

    var scrollbarEnabled = true

    private var topFadeEnabled = true
    private var bottomFadeEnabled = true

    // Lengths are in pixels and are clamped against the content height when a strip is built.
    private var topFadeLength = 200
    private var bottomFadeLength = 200

    private val topFadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bottomFadePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val topFadeRect = Rect()
    private val bottomFadeRect = Rect()

    // Bit 1: the top fade needs an update, bit 2: the bottom fade needs an update
    private var pendingUpdates = 0

    init {
        // A ViewGroup normally skips draw; clearing this flag makes draw run so that scrollbar
        // sections get painted.
        setWillNotDraw(false)

        // Both strips start marked, so the first visible draw builds their gradients.
        if (topFadeEnabled && topFadeLength > 0) {
            pendingUpdates = pendingUpdates or 1
        }
        if (bottomFadeEnabled && bottomFadeLength > 0) {
            pendingUpdates = pendingUpdates or 2
        }

        // DST_IN keeps drawn content in proportion to each gradient's alpha. Opaque keeps it and
        // transparent erases it.
        val paintMode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        topFadePaint.xfermode = paintMode
        bottomFadePaint.xfermode = paintMode
    }

    private fun updateBottomFade() {
        // Gives the inner height, e.g. 1000 - 50 - 50 = 900, which clampLength uses to bound the
        // fade.
        val height = height - paddingTop - paddingBottom
        val actualFade = MathUtils.clampLength(bottomFadeLength, height)
        val left = paddingLeft
        // The strip ends at the bottom padding edge. With paddingTop 50, height 900 and fade 200,
        // it spans y 750 to 950.
        val top = paddingTop + height - actualFade
        val right = width - paddingRight
        val bottom = top + actualFade
        bottomFadeRect[left, top, right] = bottom

        // The x coordinate stays fixed, so the colors vary only along y.
        val gradient = LinearGradient(
            left.toFloat(),
            top.toFloat(),
            left.toFloat(),
            bottom.toFloat(),
            bottomFadeColors,
            bottomFadePositions,
            Shader.TileMode.CLAMP
        )
        bottomFadePaint.shader = gradient
    }

    private fun updateTopFade() {
        val height = height - paddingTop - paddingBottom
        val actualFade = MathUtils.clampLength(topFadeLength, height)
        val left = paddingLeft
        val top = paddingTop
        val right = width - paddingRight
        val bottom = top + actualFade
        topFadeRect[left, top, right] = bottom

        val gradient = LinearGradient(
            left.toFloat(),
            top.toFloat(),
            left.toFloat(),
            bottom.toFloat(),
            topFadeColors,
            topFadePositions,
            Shader.TileMode.CLAMP
        )
        topFadePaint.shader = gradient
    }

    override fun dispatchDraw(canvas: Canvas) {
        val drawFades = topFadeEnabled || bottomFadeEnabled

        // Children are drawn directly here, and any pending bits stay set until a fading draw
        // happens.
        if (visibility != View.VISIBLE || width == 0 || height == 0 || !drawFades) {
            super.dispatchDraw(canvas)
            return
        }

        // Rebuild the fade gradients that were marked as outdated
        if (pendingUpdates and 1 == 1) {
            // Each bit is cleared before its rebuild, so a change causes one rebuild.
            pendingUpdates = pendingUpdates and 1.inv()
            updateTopFade()
        }
        if (pendingUpdates and 2 == 2) {
            pendingUpdates = pendingUpdates and 2.inv()
            updateBottomFade()
        }

        // The layer isolates the children, so the masks erase only them and not what the parent
        // drew beneath.
        val saveCount = canvas.saveLayer(0f, 0f, this.width.toFloat(), this.height.toFloat(), null)

        super.dispatchDraw(canvas)

        // Paint the fading edges
        if (topFadeEnabled && topFadeLength > 0) {
            canvas.drawRect(topFadeRect, topFadePaint)
        }
        if (bottomFadeEnabled && bottomFadeLength > 0) {
            canvas.drawRect(bottomFadeRect, bottomFadePaint)
        }

        // Restoring the count composites the masked layer onto the canvas.
        canvas.restoreToCount(saveCount)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // This runs after super.draw, which includes dispatchDraw, so the sections sit above the
        // faded content.
        scrollbar?.drawSections(canvas)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Touches in either margin are taken from the children. Any other touch is left to the
        // base layout's decision.
        return scrollbarEnabled && scrollbar?.run {
            (isInRightMargin(event.x) || isInLeftMargin(event.x)) ||

                    super.onInterceptTouchEvent(event)
        } ?: false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        scrollbar?.onSizeChanged(w, h, oldw, oldh)

        // A size change moves or widens both strips.
        if (h != oldh || w != oldw) {
            // A size change marks both strips.
            pendingUpdates = 1 or 2
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The controller gets the event first. If it consumes the event, the view redraws its
        // sections; otherwise the event reaches the base layout.
        return (scrollbarEnabled && scrollbar?.run {
            onTouchEvent(event).also { if (it) invalidate() }
        } ?: false) || super.onTouchEvent(event)
    }

    /**
     * Marks the fades for an update when the vertical padding changes
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Each strip is marked only when the padding on its own edge changes.
        if (paddingTop != top) {
            pendingUpdates = pendingUpdates or 1
        }
        if (paddingBottom != bottom) {
            pendingUpdates = pendingUpdates or 2
        }

        super.setPadding(left, top, right, bottom)
    }

    // A length of zero turns that fade off, and an unchanged length is ignored. For example,
    // setFadeLengths(0, 200) from the defaults disables only the top fade and then invalidates.
    fun setFadeLengths(topFade: Int, bottomFade: Int) {
        if (topFadeLength != topFade) {
            topFadeLength = topFade
            topFadeEnabled = topFade != 0
            pendingUpdates = pendingUpdates or 1
        }
        if (bottomFadeLength != bottomFade) {
            bottomFadeLength = bottomFade
            bottomFadeEnabled = bottomFade != 0
            pendingUpdates = pendingUpdates or 2
        }

        // This also invalidates when bits were still pending from earlier changes.
        if (pendingUpdates != 0) {
            invalidate()
        }
    }

    companion object {
        /**
         * The alpha rises from clear at the view's top edge to opaque inward, so content fades out
         * toward the top.
         */
        private val topFadeColors = intArrayOf(0x00000000, 0x50000000, 0xFF000000.toInt())
        private val topFadePositions = floatArrayOf(
            0.0f,
            0.66f,
            1f
        )

        /**
         * These stops mirror the top ones: opaque at the strip's upper end and clear at the bottom
         * edge.
         */
        private val bottomFadeColors = intArrayOf(0xFF000000.toInt(), 0x50000000, 0x00000000)
        private val bottomFadePositions = floatArrayOf(
            0f,
            0.33f,
            1f
        )
    }

}
