/*
 * Animates RecyclerView item additions and moves with spring animations and leaves every other
 * kind of change to DefaultItemAnimator. animateAdd and animateMove only give the view its
 * starting offset (and, for adds, zero alpha) and queue the holder. runPendingAnimations later
 * starts springs back to rest and moves each holder from its pending list to its running list.
 * When the springs end, the holder is reported finished and leaves the running list, and
 * dispatchAnimationsFinished fires once the four lists and the superclass are all idle.
 * endAnimation and endAnimations snap pending views to rest and cancel running springs.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.recyclerview.widget.DefaultItemAnimator
import weather.createSpringAnimation

/**
 * slideDistance is the vertical translation an added item starts from before it springs back to
 * zero.
 */
open class SlideItemAnimator(private val slideDistance: Float) : DefaultItemAnimator() {

    /**
     * Holders wait in a pending list between animateAdd or animateMove and runPendingAnimations,
     * then sit in a running list until their spring callback removes them; isRunning checks all
     * four lists.
     */
    private val pendingAdditions = ArrayList<RecyclerView.ViewHolder>()
    private val runningAdditions = ArrayList<RecyclerView.ViewHolder>()
    private val pendingMoves = ArrayList<RecyclerView.ViewHolder>()
    private val runningMoves = ArrayList<RecyclerView.ViewHolder>()

    override fun runPendingAnimations() {
        super.runPendingAnimations()

        if (!pendingAdditions.isEmpty()) {
            // Walking backwards lets removeAt(i) shrink the list without shifting the indices
            // still to be visited.
            for (i in (pendingAdditions.size - 1) downTo 0) {
                val holder = pendingAdditions.removeAt(i)

                animateAddImpl(holder)
            }
        }

        if (!pendingMoves.isEmpty()) {
            for (i in (pendingMoves.size - 1) downTo 0) {
                val holder = pendingMoves.removeAt(i)

                animateMoveImpl(holder)
            }
        }
    }

    override fun endAnimations() {
        // false keeps the helpers from removing entries from the list being iterated, which would
        // throw ConcurrentModificationException; the lists are cleared afterwards instead.
        pendingAdditions.forEach { endPendingAdd(it, false) }
        runningAdditions.forEach { endRunningAdd(it, false) }
        pendingMoves.forEach { endPendingMove(it, false) }
        runningMoves.forEach { endRunningMove(it, false) }

        pendingAdditions.clear()
        runningAdditions.clear()
        pendingMoves.clear()
        runningMoves.clear()

        // Called last so DefaultItemAnimator ends its own animations after this class's lists are
        // empty.
        super.endAnimations()
    }

    override fun endAnimation(holder: RecyclerView.ViewHolder) {
        if (pendingAdditions.contains(holder)) endPendingAdd(holder)
        if (runningAdditions.contains(holder)) endRunningAdd(holder)
        if (pendingMoves.contains(holder)) endPendingMove(holder)
        if (runningMoves.contains(holder)) endRunningMove(holder)

        super.endAnimation(holder)
    }

    override fun isRunning(): Boolean {
        return pendingAdditions.isNotEmpty() || runningAdditions.isNotEmpty() ||
                pendingMoves.isNotEmpty() || runningMoves.isNotEmpty() || super.isRunning()
    }

    @SuppressLint("RtlHardcoded")
    override fun animateAdd(holder: RecyclerView.ViewHolder?): Boolean {
        // Returning true below tells RecyclerView to call runPendingAnimations, which springs
        // alpha to 1 and translation to 0.
        holder?.itemView?.alpha = 0f
        holder?.itemView?.translationY = slideDistance

        pendingAdditions.add(holder!!)

        return true
    }

    private fun animateAddImpl(holder: RecyclerView.ViewHolder?) {
        val alphaAnim = holder!!.itemView.createSpringAnimation(DynamicAnimation.ALPHA)
        val xAnim = holder.itemView.createSpringAnimation(DynamicAnimation.TRANSLATION_X)
        val yAnim = holder.itemView.createSpringAnimation(DynamicAnimation.TRANSLATION_Y)

        // On cancel the view is snapped to rest before the add is reported finished, so it never
        // stays faded or offset.
        Springs.startAll({ cancelled ->
            if (cancelled) resetView(holder.itemView)

            dispatchAddFinished(holder)
            runningAdditions.remove(holder)
            dispatchFinishedWhenDone()
        }, alphaAnim, xAnim, yAnim)

        alphaAnim.animateToFinalPosition(1f)
        xAnim.animateToFinalPosition(0f)
        yAnim.animateToFinalPosition(0f)

        dispatchAddStarting(holder)

        runningAdditions.add(holder)
    }

    override fun animateMove(holder: RecyclerView.ViewHolder?, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        if (holder == null) return false

        val view = holder.itemView

        // Adding the current translation makes the move start from where the item is drawn: with
        // fromY 100, translationY -20 and toY 200, startY is 80, deltaY is 120 and translationY
        // becomes -120.
        val startX = fromX + holder.itemView.translationX.toInt()
        val startY = fromY + holder.itemView.translationY.toInt()

        // Runs after the translation is read, because ending a pending animation resets it to
        // zero.
        endAnimation(holder)

        val deltaX = toX - startX
        val deltaY = toY - startY

        // With no distance to cover, the move is reported finished at once and false tells
        // RecyclerView nothing is pending for it.
        if (deltaX == 0 && deltaY == 0) {
            dispatchMoveFinished(holder)
            return false
        }

        if (deltaX != 0) {
            view.translationX = -deltaX.toFloat()
        }

        if (deltaY != 0) {
            view.translationY = -deltaY.toFloat()
        }

        pendingMoves.add(holder)

        return true
    }

    private fun animateMoveImpl(holder: RecyclerView.ViewHolder?) {
        val xAnim = holder!!.itemView.createSpringAnimation(DynamicAnimation.TRANSLATION_X)
        val yAnim = holder.itemView.createSpringAnimation(DynamicAnimation.TRANSLATION_Y)

        Springs.startAll({ cancelled ->
            if (cancelled) resetView(holder.itemView)

            dispatchMoveFinished(holder)
            runningMoves.remove(holder)
            dispatchFinishedWhenDone()
        }, xAnim, yAnim)

        // Springs from the negative delta offset set in animateMove back to the item's laid-out
        // position.
        xAnim.animateToFinalPosition(0f)
        yAnim.animateToFinalPosition(0f)

        dispatchMoveStarting(holder)

        runningMoves.add(holder)
    }

    private fun dispatchFinishedWhenDone() {
        // isRunning includes the superclass, so the final callback also waits for
        // DefaultItemAnimator's own animations.
        if (!isRunning) {
            dispatchAnimationsFinished()
        }
    }

    private fun endRunningAdd(holder: RecyclerView.ViewHolder?, dispatchAndRemove: Boolean = true) {
        holder!!.itemView.createSpringAnimation(DynamicAnimation.ALPHA).cancel()
        holder.itemView.createSpringAnimation(DynamicAnimation.TRANSLATION_X).cancel()
        holder.itemView.createSpringAnimation(DynamicAnimation.TRANSLATION_Y).cancel()

        if (dispatchAndRemove) runningAdditions.remove(holder)
    }

    private fun endRunningMove(holder: RecyclerView.ViewHolder?, dispatchAndRemove: Boolean = true) {
        holder!!.itemView.createSpringAnimation(DynamicAnimation.TRANSLATION_X).cancel()
        holder.itemView.createSpringAnimation(DynamicAnimation.TRANSLATION_Y).cancel()

        if (dispatchAndRemove) runningMoves.remove(holder)
    }

    /**
     * A pending add never started, so its view only needs resetting before it is reported
     * finished.
     */
    private fun endPendingAdd(holder: RecyclerView.ViewHolder?, dispatchAndRemove: Boolean = true) {
        resetView(holder!!.itemView)
        dispatchAddFinished(holder)

        if (dispatchAndRemove) pendingAdditions.remove(holder)
    }

    private fun resetView(view: View) {
        view.alpha = 1f
        view.translationX = 0f
        view.translationY = 0f
    }

    private fun endPendingMove(holder: RecyclerView.ViewHolder?, dispatchAndRemove: Boolean = true) {
        resetView(holder!!.itemView)
        dispatchMoveFinished(holder)

        if (dispatchAndRemove) pendingMoves.remove(holder)
    }
}
