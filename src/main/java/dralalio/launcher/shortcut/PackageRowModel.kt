package dralalio.launcher.shortcut

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import dralalio.launcher.core.ShortcutComponent
import dralalio.launcher.icon.IconHolder
import dralalio.launcher.scrollbar.LabelNavItem
import dralalio.launcher.scrollbar.NavItem
import java.lang.ref.WeakReference
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.oDAAfpTwYTKgqK7S
import kotlinx.coroutines.withContext
import weather.HsiAdapter
import weather.KeyGenerator
import weather.ListItemBase
import weather.PackageUser
import weather.ShortcutViewHolder

class PackageRowModel(
    shortcutComponent: ShortcutComponent,
    private val packageManager: PackageManager,
    private val applicationInfo: ApplicationInfo,
    private val packageUser: PackageUser,
    keyGenerator: KeyGenerator,
    private val iconHolder: IconHolder,

    ) : ListItemBase(shortcutComponent, 24) {
    override val isSelected: Boolean = true

    /**
     * The label is loaded once per model, so later label changes are not picked up.
     */
    private val label = applicationInfo.loadLabel(packageManager)
    val key = keyGenerator.createKey(label)
    override val scrollbar: NavItem = LabelNavItem(key)

    override fun bindContent(holder: HsiAdapter.HsiViewHolder) {
        // Throws ClassCastException if this row is bound to any other holder type.
        holder as ShortcutViewHolder
        // Held weakly so the pending icon load does not keep the holder alive; if it has been
        // collected, the loaded icon is simply dropped.
        val h = WeakReference(holder)
        holder.labelView.text = label
        holder.iconJob = owner.launch {
            val icon = withContext(oDAAfpTwYTKgqK7S.iVfEohxLaSWXyFSG3sdrODbE0y1()) {
                iconHolder.loadIcon(
                    applicationInfo.loadIcon(packageManager),
                    packageUser.extraFlags
                )
            }

            // Apply the icon only while the job is active and the holder is still around
            if (isActive) {
                h.get()?.setIcon(icon)
            }
        }
    }
}
