/*
 * Keeps the ordered rows of the home list and builds, mostly in code, a holder for whatever view
 * type a row reports. onBindViewHolder records the row on the holder and lets the row update it.
 * submitItems replaces the rows with a DiffUtil pass or a full rebind, and moveItem reorders them
 * for drags. Every holder sends clicks and long clicks through one shared listener. The companion
 * holds the type constants and a contrast helper.
 */
package weather

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.HomeTileWidgetPreview
import dralalio.launcher.widget.SectionHostView
import java.util.Collections

/**
 * The adapter of the home screen list ("home screen items"). Each [ListItemBase]'s position is
 * its view type; the item binds the holder made for that type. Clicks on the rows go to the
 * home screen ([LauncherImpl.launcherScreen]).
 */
class HsiAdapter(private val app: LauncherImpl) : RecyclerView.Adapter<HsiAdapter.HsiViewHolder>() {

    /**
     * Mutable backing list; getItems exposes the same object as a read-only List, so callers see
     * later changes.
     */
    private val items = ArrayList<ListItemBase>()

    /**
     * Shared by every holder; it reads app.launcherScreen on each click, so it follows the current
     * screen.
     */
    private val listener = object : HsiListener {
        override fun onViewClicked(view: View) = app.launcherScreen.onViewClicked(view)

        override fun onViewAction(view: View) = app.launcherScreen.onViewAction(view)
    }

    fun getItems(): List<ListItemBase> = items

    /** The row that shows [item], or -1. */
    fun indexOfItem(item: ItemInfo): Int = items.indexOfFirst { it is ItemProvider && it.item == item }

    /**
     * Shows [newItems]. With [animate] the rows that changed are animated in, out and across;
     * otherwise the whole list is bound again.
     */
    fun submitItems(newItems: List<ListItemBase>, animate: Boolean) {
        // Without animation, the rows are replaced in place and notifyDataSetChanged rebinds all
        // of them.
        if (!animate) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
            return
        }
        val oldItems = ArrayList(items)
        // Rows match when hasSameItemKey holds, and a matched row is rebound only when
        // hasSameFlagsAndPosition fails.
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size

            override fun getNewListSize() = newItems.size

            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                oldItems[oldPosition].hasSameItemKey(newItems[newPosition])

            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                oldItems[oldPosition].hasSameFlagsAndPosition(newItems[newPosition])
        })
        // The new rows must be in place before dispatchUpdatesTo, since the notifications it sends
        // make RecyclerView read the new list.
        items.clear()
        items.addAll(newItems)
        diff.dispatchUpdatesTo(this)
    }

    /** Binds every row again. */
    fun refresh() {
        notifyDataSetChanged()
    }

    fun updateItem(position: Int) {
        // Out-of-range positions, such as NO_POSITION from a holder that lost its row, are
        // ignored.
        if (position in items.indices) notifyItemChanged(position)
    }

    /** Moves the row at [from] to [to], the rows between shifting by one. */
    fun moveItem(from: Int, to: Int) {
        // Invalid indexes and moves onto the same index are dropped without a notification.
        if (from !in items.indices || to !in items.indices || from == to) return
        if (from < to) {
            // Adjacent swaps shift the block by one: moving from 1 to 4 on A B C D E gives A C D E
            // B.
            for (i in from until to) Collections.swap(items, i, i + 1)
        } else {
            // Moving backward, from 4 to 1 on A B C D E gives A E B C D.
            for (i in from downTo to + 1) Collections.swap(items, i, i - 1)
        }
        notifyItemMoved(from, to)
    }

    override fun getItemCount(): Int = items.size

    /**
     * A position value that is not one of the TYPE constants reaches the else branch of
     * onCreateViewHolder and throws SwitchCaseException.
     */
    override fun getItemViewType(position: Int): Int = items[position].position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HsiViewHolder {
        val context = parent.context
        return when (viewType) {
            TYPE_SPACER -> HsiViewHolder(app, listener, View(context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
            })
            TYPE_SECTION_HEADER, TYPE_SECTION_TITLE -> HsiViewHolder(app, listener, TextView(context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val padding = dp(parent, 16f)
                // The bottom padding is half of the rest: 8 dp against 16 dp.
                setPadding(padding, padding, padding, padding / 2)
                // Titles get 20 sp text and headers 14 sp; otherwise the two types share one
                // layout.
                setTextSize(TypedValue.COMPLEX_UNIT_SP, if (viewType == TYPE_SECTION_TITLE) 20f else 14f)
            })
            TYPE_WIDGET_PREVIEW -> WidgetPreviewHolder(app, listener, parent)
            TYPE_WIDGET_PREVIEW_PRIMARY -> HomeTileWidgetPreview(app, listener, parent)
            // Both widget types get a full-width frame of wrapped height inside a SectionHostView.
            TYPE_WIDGET, TYPE_WIDGET_INFO -> SectionHostView(app, listener, FrameLayout(context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
            TYPE_DUAL_TEXT -> DualTextViewHolder(app, listener, parent)
            TYPE_PROMPT -> PromptViewHolder(app, listener, parent)
            TYPE_HOME_HEADER -> HomeHeaderHsi.Holder(app, listener, parent)
            TYPE_MEDIA -> MediaViewHolder(app, listener, parent)
            // Top-level notification rows hide the dismiss button; only child rows wire it up.
            TYPE_NOTIFICATION -> ExpandableViewHolder(app, listener, inflateNotification(parent)).apply {
                itemView.findViewById<View>(R.id.notification_dismiss).visibility = View.GONE
            }
            // The dismiss handler reads boundItem when clicked, so a recycled holder acts on the
            // notification bound to it at that moment; other items do nothing.
            TYPE_NOTIFICATION_CHILD -> NotificationViewHolder(app, listener, inflateNotification(parent)).apply {
                // Clears the notification the row shows; the row goes once the system removed it.
                itemView.findViewById<View>(R.id.notification_dismiss).setOnClickListener {
                    (boundItem as? NotificationListItem)?.presenter?.dismiss(app, false)
                }
            }
            TYPE_CUSTOM_ICON -> IconHolder(app, listener, parent)
            TYPE_SHORTCUT_ROW -> ShortcutViewHolder(app, listener, parent)
            else -> throw SwitchCaseException(viewType)
        }
    }

    override fun onBindViewHolder(holder: HsiViewHolder, position: Int) {
        val item = items[position]
        // Set before the row updates the holder, so handlers that read boundItem, like the
        // notification dismiss button, find this row.
        holder.boundItem = item
        item.updateVisibility(holder)
    }

    override fun onViewAttachedToWindow(holder: HsiViewHolder) {
        holder.attached = true
    }

    override fun onViewDetachedFromWindow(holder: HsiViewHolder) {
        holder.attached = false
    }

    /**
     * A row of the home list. Clicks on its view go to [listener] (long clicks as actions).
     */
    open class HsiViewHolder(
        val launcher: LauncherImpl,
        val listener: HsiListener,
        view: View
    ) : RecyclerView.ViewHolder(view) {
        /** The item bound last. */
        var boundItem: ListItemBase? = null

        /** Whether the view is attached to the window now. */
        var attached = false

        /** A pinned row keeps its place while the others animate. */
        var isPinned = false

        /**
         * Listeners are set once per holder, at construction; a long press always reports itself
         * as handled.
         */
        init {
            view.setOnClickListener { listener.onViewClicked(it) }
            view.setOnLongClickListener {
                listener.onViewAction(it)
                true
            }
        }
    }

    /** A row with a title and a subtitle under it. */
    class DualTextViewHolder(launcher: LauncherImpl, listener: HsiListener, parent: ViewGroup) :
        HsiViewHolder(launcher, listener, LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val padding = dp(parent, 16f)
            setPadding(padding, padding / 2, padding, padding / 2)
            // Built in code, not inflated, so they take the chosen font here as inflated views do
            // through TypefaceLayoutFactory.
            addView(TextView(parent.context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                typeface = launcher.fontManager.resolveTypeface(typeface)
            })
            addView(TextView(parent.context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                typeface = launcher.fontManager.resolveTypeface(typeface)
            })
        }) {
        // The views are found by child index, so the order of the addView calls above decides
        // which one is the title and which the subtitle.
        val titleView: TextView = (itemView as ViewGroup).getChildAt(0) as TextView
        val subtitleView: TextView = (itemView as ViewGroup).getChildAt(1) as TextView
    }

    /** A prompt row: an icon, a title with a description under it, and an action button. */
    class PromptViewHolder(launcher: LauncherImpl, listener: HsiListener, parent: ViewGroup) :
        HsiViewHolder(launcher, listener, LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            /**
             * The padding is 16 dp at the sides and 8 dp at top and bottom.
             */
            val padding = dp(parent, 16f)
            setPadding(padding, padding / 2, padding, padding / 2)
            /**
             * A 24 dp square icon with a 16 dp gap before the text column.
             */
            addView(ImageView(parent.context), LinearLayout.LayoutParams(dp(parent, 24f), dp(parent, 24f)).apply {
                marginEnd = padding
            })
            /**
             * The text column has width 0 and weight 1, so it takes the space left between the
             * icon and the button.
             */
            addView(LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(parent.context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f) })
                addView(TextView(parent.context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f) })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(parent.context))
        }) {
        // Children by index: 0 is the icon, 1 the text column (title, then description), 2 the
        // action button.
        private val texts = (itemView as ViewGroup).getChildAt(1) as ViewGroup
        val iconView: ImageView = (itemView as ViewGroup).getChildAt(0) as ImageView
        val titleView: TextView = texts.getChildAt(0) as TextView
        val descriptionView: TextView = texts.getChildAt(1) as TextView
        val actionButton: Button = (itemView as ViewGroup).getChildAt(2) as Button
    }

    /** A notification row. */
    open class NotificationViewHolder(launcher: LauncherImpl, listener: HsiListener, view: View) :
        HsiViewHolder(launcher, listener, view)

    /**
     * Each row's position must equal one of these; the gaps in the numbering have no holder and
     * throw SwitchCaseException.
     */
    companion object {
        private const val TYPE_SPACER = 0
        private const val TYPE_SECTION_HEADER = 1
        private const val TYPE_PROMPT = 2
        private const val TYPE_HOME_HEADER = 3
        private const val TYPE_NOTIFICATION = 4
        private const val TYPE_NOTIFICATION_CHILD = 5
        private const val TYPE_MEDIA = 6
        private const val TYPE_CUSTOM_ICON = 15
        private const val TYPE_WIDGET_PREVIEW = 16
        private const val TYPE_WIDGET_PREVIEW_PRIMARY = 17
        private const val TYPE_WIDGET = 18
        private const val TYPE_SECTION_TITLE = 19
        private const val TYPE_WIDGET_INFO = 20
        private const val TYPE_SHORTCUT_ROW = 24
        const val TYPE_DUAL_TEXT = 27

        /** The row of a notification: its header and time, title, text, picture and actions. */
        private fun inflateNotification(parent: ViewGroup): View =
            LayoutInflater.from(parent.context).inflate(R.layout.home_tile_notification, parent, false)

        /**
         * Rounds toward zero when converting dp to pixels: 16 dp at density 1.5 gives 24 px, and
         * 0.5 dp at density 1 gives 0.
         */
        private fun dp(view: View, value: Float): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, view.resources.displayMetrics).toInt()

        /**
         * [color], made lighter (when the background [other] is darker) or darker until its
         * contrast with [other] reaches [minRatio]. A translucent color counts as drawn on [other].
         */
        fun ensureContrast(color: Int, other: Int, isBgDarker: Boolean, minRatio: Double): Int {
            val background = ColorUtils.setAlphaComponent(other, 255)
            val opaque = ColorUtils.compositeColors(color, background)
            // Even when the contrast already suffices, the result is the composited opaque colour,
            // not the input with its alpha.
            if (ColorUtils.calculateContrast(opaque, background) >= minRatio) return opaque
            val hsl = FloatArray(3)
            ColorUtils.colorToHSL(opaque, hsl)
            // Binary search for the lightness closest to the original that has enough contrast.
            var low = if (isBgDarker) hsl[2] else 0f
            var high = if (isBgDarker) 1f else hsl[2]
            // If no lightness tried passes, white or black is returned as the most extreme choice.
            var best = if (isBgDarker) Color.WHITE else Color.BLACK
            // Fifteen halvings narrow the interval to about 1/32768 of its starting width. On a
            // darker background the search keeps the lowest passing lightness above the original,
            // and on a lighter one the highest passing lightness below it.
            repeat(15) {
                val mid = (low + high) / 2
                hsl[2] = mid
                val candidate = ColorUtils.HSLToColor(hsl)
                val enough = ColorUtils.calculateContrast(candidate, background) >= minRatio
                // Example: for a dark background and an original lightness of 0.4, the first try
                // is 0.7; if it passes, the search moves down toward 0.4, otherwise up toward 1.
                if (enough) best = candidate
                if (enough == isBgDarker) high = mid else low = mid
            }
            return best
        }
    }
}
