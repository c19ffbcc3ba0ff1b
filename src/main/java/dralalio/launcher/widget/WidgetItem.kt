/*
 * Represents a widget as a selectable list item. Its top padding is the widget padding dimension
 * plus an offset from the caller. On bind, that padding is applied to the holder and the widget is
 * handed to it.
 */
package dralalio.launcher.widget

import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.NavItem
import weather.HsiActionListener
import weather.HsiAdapter
import weather.HsiType
import weather.ListItemBase
import weather.WidgetItemBase

class WidgetItem(component: LauncherImpl, override val widgetInfo: LauncherWidget, extraTopPadding: Int) :
    WidgetItemBase(component, 18, widgetInfo, 25769803779L, NavItem.none),
    HsiActionListener {

    override val extraFlags = 0
    override val isSelectable: Boolean = true
    override val cellSpan = 0
    override val kind = HsiType.WIDGET

    /**
     * For example, a widget_padding of 8 px and an extraTopPadding of 4 give 12 px.
     */
    private val topPadding =
        context.resources.getDimensionPixelOffset(R.dimen.widget_padding) + extraTopPadding

    /**
     * Two items match only when the base check passes and both widget and padding are equal;
     * require throws IllegalArgumentException for a non-WidgetItem that passes the base check.
     */
    override fun isSameItem(other: ListItemBase): Boolean {
        if (!super.isSameItem(other)) {
            return false
        }
        if (this === other) {
            return true
        }
        require(other is WidgetItem)
        return widgetInfo == other.widgetInfo && topPadding == other.topPadding
    }

    /**
     * The holder must be a SectionHostView, or the cast below throws ClassCastException.
     */
    override fun bindView(holder: HsiAdapter.HsiViewHolder) {
        // Padding is set only when it differs, so rebinding with the same value leaves the layout
        // untouched.
        if (holder.itemView.paddingTop != topPadding) {
            holder.itemView.setPadding(
                holder.itemView.paddingLeft,
                topPadding,
                holder.itemView.paddingRight,
                holder.itemView.paddingBottom
            )
        }
        (holder as SectionHostView)
            .setWidget(widgetInfo)
    }

    override fun toString(): String {
        return "Gg7uyxipW8cG(Og7uyxipWuAqdn0KbZ4=$widgetInfo)"
    }
}
