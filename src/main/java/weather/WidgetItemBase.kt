/*
 * Base of the home-list items that show a hosted widget. Binding runs bindContent, then bindView,
 * then bindWidget. The last step casts the holder and hands it widgetInfo, so a subclass can
 * override any step or change which widget is shown.
 */
package weather

import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.NavItem
import dralalio.launcher.widget.LauncherWidget
import dralalio.launcher.widget.SectionHostView

/**
 * Base of the home list items that show a hosted widget. The view holder is the widget frame
 * holder ([SectionHostView]); binding hands it the widget.
 */
abstract class WidgetItemBase(
    owner: LauncherImpl,
    position: Int,
    open val widget: LauncherWidget,
    itemKey: Long = ItemKeyGenerator.Default.nextKey(),
    override val navItem: NavItem = NavItem.none
) : ListItemBase(owner, position, itemKey) {

    /**
     * The widget this item shows; the same as [widget] unless a subclass says otherwise.
     */
    open val widgetInfo: LauncherWidget
        get() = widget

    open val isSelectable: Boolean = false

    /**
     * How many grid cells the item spans; 0 lets it take the whole row.
     */
    open val cellSpan: Int = 0

    override val kind: HsiType
        get() = HsiType.WIDGET

    /**
     * True when [other] is the same kind of item with the same key, so its view can be reused
     * as is.
     */
    open fun isSameItem(other: ListItemBase): Boolean {
        // Comparing runtime classes as well as keys stops two different item subclasses that share
        // a key from being taken as the same item.
        return other.javaClass == javaClass && hasSameItemKey(other)
    }

    override fun bindContent(holder: HsiAdapter.HsiViewHolder) {
        bindView(holder)
    }

    open fun bindView(holder: HsiAdapter.HsiViewHolder) {
        bindWidget(holder)
    }

    /**
     * The holder must be a SectionHostView; any other holder makes this cast throw
     * ClassCastException.
     */
    open fun bindWidget(holder: HsiAdapter.HsiViewHolder) {
        (holder as SectionHostView).setWidget(widgetInfo)
    }
}
