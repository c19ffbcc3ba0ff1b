/*
 * Lets callers change a widget's size and label in separate steps, then apply them with update and
 * refresh.
 */
package dralalio.launcher.widget

/**
 * A home widget whose size the user can change: [setSize] in cells for square widgets, or
 * [setHeight] alone; [setShowLabel] shows its label under it. The changes show after [update]
 * (size) and [refresh] (content).
 */
interface ResizableWidget {
    fun setHeight(height: Int)

    fun setSize(size: Int)

    fun setShowLabel(showLabel: Boolean)

    fun update()

    fun refresh()
}
