/*
 * Gives tappable list rows a scrollbar section and a click handler. A tap calls the subclass's
 * launch with the owning launcher, the tapped view, the row itself and activity options taken from
 * that view.
 */
package weather

import android.os.Bundle
import android.view.View
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.NavItem
import dralalio.launcher.util.ActivityOptionsHelper
import weather.HsiAdapter.HsiViewHolder as ViewHolder

/**
 * A list row that starts something when it is tapped.
 */
abstract class LaunchItemBase(owner: LauncherImpl, position: Int) : ListItemBase(owner, position) {
    /** The scrollbar section the row belongs to. */
    open var section: NavItem = NavItem.none
        protected set

    override val navItem: NavItem
        get() = section

    abstract fun launch(screen: LauncherImpl, view: View, item: ListItemBase, bundle: Bundle?)

    override fun bindContent(holder: ViewHolder) {
        // Replaces any listener set by an earlier binding of the same view, so a reused view
        // always launches the row bound last.
        holder.itemView.setOnClickListener { view ->
            launch(owner, view, this, ActivityOptionsHelper.fromView(view))
        }
    }
}
