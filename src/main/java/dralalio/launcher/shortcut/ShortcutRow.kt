/*
 * Binds one shortcut item into a ShortcutViewHolder. The label is set at once, and the icon later
 * from a coroutine in the owner's scope. bindContent requires that holder type, and onBindView
 * forwards the item to the shortcut manager.
 */
package dralalio.launcher.shortcut

import android.view.View
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.NavItem
import java.lang.ref.WeakReference
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import weather.HsiAdapter
import weather.ItemInfo
import weather.ItemProvider
import weather.ListItemBase
import weather.ShortcutViewHolder

/**
 * One shortcut of the add-shortcut list, below the row of its package: shows the shortcut's label
 * and icon, and a tap hands the shortcut to the shortcut manager to be added to the home screen.
 */
class ShortcutRow(
    owner: LauncherImpl,
    override val item: ItemInfo,
    private val header: PackageRowModel
) : ListItemBase(owner, 24), ItemProvider {

    /** The row sits in its package's section. */
    override val navItem: NavItem
        get() = header.navItem

    override fun bindContent(holder: HsiAdapter.HsiViewHolder) {
        // Throws ClassCastException if this row is bound to any other holder type.
        holder as ShortcutViewHolder
        holder.labelView.text = item.getLabel()
        // Held weakly so the pending icon load does not keep a recycled holder alive.
        val holderRef = WeakReference(holder)
        // Kept on the holder as iconJob; if the job is cancelled before the load ends, isActive is
        // false and the loaded icon is dropped.
        holder.iconJob = owner.launch {
            val icon = item.loadIconAsync()
            if (isActive) {
                holderRef.get()?.setIcon(icon)
            }
        }
    }

    override fun onBindView(holder: HsiAdapter.HsiViewHolder, view: View) {
        owner.shortcutManager.onItemSelected(item)
    }
}
