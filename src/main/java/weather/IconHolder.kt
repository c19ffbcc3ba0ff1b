/*
 * Builds its row view in code: a centred vertical column with the icon above the label, both
 * children found again by index. It also holds at most one background job that loads the row's
 * icon. showIcon and setLoadJob both cancel the job held before, so a recycled row that is bound
 * again stops a stale load before that load can set the wrong icon. setIcon leaves the job alone,
 * so a load that is finishing can call it.
 */
package weather

import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherImpl
import kotlinx.coroutines.Job

/**
 * A row of an icon list: the icon over its label. The icon may load in the background; a new load
 * cancels the one still running for the icon bound before.
 */
class IconHolder(launcher: LauncherImpl, listener: HsiListener, parent: ViewGroup) :
    HsiAdapter.HsiViewHolder(launcher, listener, LinearLayout(parent.context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        /**
         * Converts 48 dp to pixels for the current density, so at density 3 it gives 144 px. Both
         * sides use it, so the icon slot stays square even before an image loads.
         */
        val iconSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics).toInt()
        addView(ImageView(parent.context), LinearLayout.LayoutParams(iconSize, iconSize))
        addView(TextView(parent.context).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        })
    }) {
    // The children are fetched by index, so the addView calls above must keep the icon first and
    // the label second.
    val iconView: ImageView = (itemView as ViewGroup).getChildAt(0) as ImageView
    val labelView: TextView = (itemView as ViewGroup).getChildAt(1) as TextView

    private var loadJob: Job? = null

    /**
     * Shows [icon] when there is one and returns true; with null the icon is cleared until a load
     * sets it, and false is returned. Either way a load still running for the previous icon stops.
     */
    fun showIcon(icon: Drawable?): Boolean {
        loadJob?.cancel()
        loadJob = null
        iconView.setImageDrawable(icon)
        return icon != null
    }

    fun setLoadJob(job: Job) {
        loadJob?.cancel()
        loadJob = job
    }

    fun setIcon(icon: Drawable) {
        iconView.setImageDrawable(icon)
    }
}
