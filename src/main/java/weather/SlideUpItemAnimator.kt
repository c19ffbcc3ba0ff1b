/*
 * Slides recycler rows by a distance taken from a dimension resource. Pinned holders are reused on
 * change, and in-place changes of media or loading rows end at once.
 */
package weather

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.util.SlideItemAnimator

class SlideUpItemAnimator(context: Context) : SlideItemAnimator(
        context.getDimen(R.dimen.recycler_view_slide_up_animation_distance)) {

    init {
        // RecyclerView item animator durations are in milliseconds.
        changeDuration = 120L
    }

    // Pinned holders are always reused.
    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
        // The cast throws for holders that are not HsiViewHolder.
        return (viewHolder as HsiAdapter.HsiViewHolder).isPinned || super.canReuseUpdatedViewHolder(viewHolder)
    }

    override fun animateChange(
            oldHolder: RecyclerView.ViewHolder,
            newHolder: RecyclerView.ViewHolder,
            fromX: Int,
            fromY: Int,
            toX: Int,
            toY: Int
    ): Boolean {
        // Media and loading rows that change in place finish at once, without animation.
        if (newHolder === oldHolder && (oldHolder is MediaViewHolder || oldHolder is LoadingViewHolder)) {
            // Reporting the change as finished keeps RecyclerView from waiting on it, and
            // returning false schedules no pending animation.
            dispatchChangeFinished(oldHolder, true)
            return false
        }
        return super.animateChange(oldHolder, newHolder, fromX, fromY, toX, toY)
    }
}
