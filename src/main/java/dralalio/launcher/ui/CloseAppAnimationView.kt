/*
 * Overlays a SurfaceView on a launcher item's icon while an app is closing, and keeps it lined up
 * with that icon. show() takes a recycled instance, gives it the activity and transition, and adds
 * it to the root layout. From attach to detach, a global layout listener runs updateBounds: it
 * finds the item view, hides it if it is an ImageView, and moves the surface over the icon's
 * root-layout bounds. Each time the item view changes, its drawing is recorded into a Picture, and
 * surfaceChanged replays it onto the surface. close() shows the icon again, waits, then removes
 * the view and recycles it.
 */
package dralalio.launcher.ui

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Picture
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import dralalio.launcher.R
import dralalio.launcher.util.ViewUtils
import androidx.lifecycle.lifecycleScope
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@TargetApi(Build.VERSION_CODES.R)
class CloseAppAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr),
    ViewTreeObserver.OnGlobalLayoutListener,
    SurfaceHolder.Callback2 {
    /**
     * Set only by show() before addView; onAttachedToWindow reads it at once through updateBounds.
     */
    private lateinit var activity: HomeActivity
    private var transition: CloseAppConfig? = null
    /**
     * Compared by identity in updateBounds to tell when the item's view has been replaced.
     */
    private var currentIcon: View? = null

    private val tempRect = RectF()
    private val targetBounds = RectF()
    private val iconRect = Rect()
    private val surfaceView = SurfaceView(context).apply {
        // Draws the surface above the window, and the translucent format lets the icon's
        // transparent pixels show what lies beneath.
        setZOrderOnTop(true)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        holder.addCallback(this@CloseAppAnimationView)
    }
    private val picture = Picture()

    init {
        addView(surfaceView)
    }

    // Maps the view's bounds into the coordinates of the activity's root layout.
    private fun computeBounds(view: View, local: Boolean, out: RectF, viewRect: Rect) {
        viewRect.set(0, 0, view.width, view.height)
        val points = floatArrayOf(
            viewRect.left.toFloat(),
            viewRect.top.toFloat(),
            viewRect.right.toFloat(),
            viewRect.bottom.toFloat()
        )
        ViewUtils.mapPointsToAncestor(view, activity.rootView, points, false, !local)
        // Taking min and max keeps the rect ordered even if the mapping swaps corners, so mapped
        // points (120, 80, 40, 10) become left 40, top 10, right 120, bottom 80. viewRect stays at
        // the view's local size, which updateBounds reuses as the picture size.
        out.set(
            points[0].coerceAtMost(points[2]),
            points[1].coerceAtMost(points[3]),
            points[0].coerceAtLeast(points[2]),
            points[1].coerceAtLeast(points[3]),
        )
    }

    private fun removeSelf() {
        activity.rootView.removeView(this)
    }

    private fun applySurfaceBounds() {
        // Until updateBounds has stored real bounds, surfaceCreated has nothing to apply.
        if (targetBounds.isEmpty) {
            return
        }
        transition?.applyBounds(targetBounds, surfaceView.surfaceControl)
    }

    private fun updateBounds() {
        val transition = transition ?: return
        val currentItem = activity.findItemView(transition.item)
        val iconChanged = currentIcon !== currentItem
        // Shows the old icon again before it is swapped out, then hides the new one.
        if (iconChanged) {
            setCurrentIconVisible(true)
            currentIcon = currentItem
            setCurrentIconVisible(false)
        }
        currentItem?.let { item ->
            if (item.isAttachedToWindow) {
                computeBounds(item, false, tempRect, iconRect)
                // onGlobalLayout fires on every layout pass, so bounds are only pushed when they
                // actually moved.
                if (tempRect != targetBounds) {
                    targetBounds.set(tempRect)
                    applySurfaceBounds()

                    val lp = surfaceView.layoutParams as LayoutParams
                    lp.width = targetBounds.width().roundToInt()
                    lp.height = targetBounds.height().roundToInt()
                    lp.leftMargin = targetBounds.left.roundToInt()
                    lp.topMargin = targetBounds.top.roundToInt()
                }
            }
        }

        // Records the icon only when it changed and had a size. For example, a 96×96 icon gives a
        // 96×96 picture, with the canvas shifted so the icon's rect begins at the origin.
        if(iconChanged && !iconRect.isEmpty) {
            setCurrentIconVisible(true)
            val canvas = picture.beginRecording(iconRect.width(), iconRect.height())
            canvas.translate(-iconRect.left.toFloat(), -iconRect.top.toFloat())
            currentItem?.draw(canvas)
            picture.endRecording()
            setCurrentIconVisible(false)
        }
    }

    private fun setCurrentIconVisible(value: Boolean) {
        (currentIcon as? ImageView)?.let {
            it.visibility = if (value) VISIBLE else INVISIBLE
        }
    }

    private fun resetView() {
        // An empty 1×1 recording drops the previous icon's drawing before the view is reused.
        picture.beginRecording(1, 1)
        picture.endRecording()
        transition = null
        currentIcon = null

        activity.viewRecycler.recycleView(R.layout.close_app_animation_view, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with the removal in onDetachedFromWindow, so re-adding a recycled view never
        // stacks listeners.
        viewTreeObserver.addOnGlobalLayoutListener(this)
        updateBounds()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnGlobalLayoutListener(this)
        setCurrentIconVisible(true)
    }

    override fun onGlobalLayout() {
        updateBounds()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // A null canvas means nothing is drawn for that change.
        holder.lockHardwareCanvas()?.let { canvas ->
            picture.draw(canvas)
            holder.unlockCanvasAndPost(canvas)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        applySurfaceBounds()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {

    }

    override fun surfaceRedrawNeeded(holder: SurfaceHolder) {

    }

    fun close(animated: Boolean) {
        val shouldAnimate = animated && ViewUtils.areAnimationsEnabled(context)

        setCurrentIconVisible(true)

        // Removal happens before recycling, so the recycler receives a detached view.
        activity.lifecycleScope.launch {
            delay(32)
            removeSelf()
            resetView()
        }
    }

    companion object {
        fun show(activity: HomeActivity, transition: CloseAppConfig) {
            val view = activity.viewRecycler.obtainView<CloseAppAnimationView>(R.layout.close_app_animation_view, activity, activity.rootView)
            view.activity = activity
            view.transition = transition

            // A recycled instance may still be a child of the root, and adding it again while it
            // has a parent would throw.
            view.removeSelf()

            activity.rootView.addView(view)
        }
    }
}
