/*
 * Describes one row of a widget options list: its widget, position, type and entry count, how it
 * handles a tap, and how two rows compare.
 */
package weather

import dralalio.launcher.widget.LauncherWidget

/**
 * A row of a widget's options list. Rows match when their [type] and [index] match.
 */
interface WidgetInfo {
    val widget: LauncherWidget

    /**
     * The place of the row in its list.
     */
    val index: Int

    val type: ItemType

    /**
     * How many entries the row stands for.
     */
    val count: Int

    /**
     * Handles a tap on the row's view; true when it was handled.
     */
    fun onAction(holder: HsiAdapter.HsiViewHolder, v: android.view.View?): Boolean

    fun equals(other: ListItemBase): Boolean

    fun canEqual(other: ListItemBase): Boolean
}
