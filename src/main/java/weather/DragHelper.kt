/*
 * Passes the item as the drag's local state and its string form as plain-text clip data labelled
 * with the package name; the result is whether the drag started.
 */
package weather

import android.content.ClipData
import android.view.View
import dralalio.launcher.core.LauncherImpl

/**
 * Starts the drag and drop of a launcher entry from its row.
 */
object DragHelper {
    fun start(owner: LauncherImpl, view: View, item: ItemInfo): Boolean {
        val data = ClipData.newPlainText(owner.context.packageName, item.toString())
        @Suppress("DEPRECATION")
        return view.startDrag(data, View.DragShadowBuilder(view), item, 0)
    }
}
