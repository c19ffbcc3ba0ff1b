/*
 * Builds a list row in code: a horizontal LinearLayout holding an ImageView and then a TextView,
 * which the holder finds again by child index. It also tracks the coroutine that loads the row's
 * icon, so a recycled row stops the load for its old item and never shows a stale icon.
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
 * A row of the shortcut lists: an icon beside a label. Binding a new item cancels the icon load
 * still running for the item bound before.
 */
class ShortcutViewHolder(launcher: LauncherImpl, listener: HsiListener, parent: ViewGroup) :
    HsiAdapter.HsiViewHolder(launcher, listener, LinearLayout(parent.context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val metrics = resources.displayMetrics
        /**
         * applyDimension converts dp to pixels by screen density. At density 2.0 the icon is 80 px
         * square and the padding is 32 px, halved to 16 px above and below.
         */
        val iconSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, metrics).toInt()
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
        addView(ImageView(parent.context), LinearLayout.LayoutParams(iconSize, iconSize))
        addView(TextView(parent.context).apply {
            setPadding(padding, 0, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        })
    }) {
    // Indexes 0 and 1 follow the order of the addView calls above, and these casts depend on that
    // order.
    val iconView: ImageView = (itemView as ViewGroup).getChildAt(0) as ImageView
    val labelView: TextView = (itemView as ViewGroup).getChildAt(1) as TextView

    /** The icon load of the bound item; setting a new one cancels the one before. */
    var iconJob: Job? = null
        set(value) {
            field?.cancel()
            // Because the image is cleared here, the icon must be set after the job is assigned,
            // or this clearing wipes it. Assigning null also cancels the load and clears the
            // image.
            iconView.setImageDrawable(null)
            field = value
        }

    fun setIcon(icon: Drawable?) {
        iconView.setImageDrawable(icon)
    }
}
