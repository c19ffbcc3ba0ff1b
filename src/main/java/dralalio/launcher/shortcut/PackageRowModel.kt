/*
 * Builds one list row for an installed app. The label is loaded once at construction and sanitized
 * into a key that also names the row's scrollbar section. Binding shows the label at once, then
 * starts a coroutine on owner that loads and adapts the icon on the IO dispatcher before passing
 * it to the holder.
 */
package dralalio.launcher.shortcut

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.scrollbar.LabelSection
import dralalio.launcher.scrollbar.NavItem
import java.lang.ref.WeakReference
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import weather.HsiAdapter
import weather.Sanitizer
import weather.ListItemBase
import weather.PackageUser
import weather.ShortcutViewHolder

class PackageRowModel(
    launcher: LauncherImpl,
    private val packageManager: PackageManager,
    private val applicationInfo: ApplicationInfo,
    private val packageUser: PackageUser,
    sanitizer: Sanitizer,
    private val iconLoader: IconLoader,

    ) : ListItemBase(launcher, 24) {
    override val isSelected: Boolean = true

    private val label = applicationInfo.loadLabel(packageManager)
    /**
     * The key comes only from the label text, so two apps with the same sanitized label share a
     * key and a section.
     */
    val key = sanitizer.sanitize(label.toString())
    override val navItem: NavItem = LabelSection(key)

    override fun bindContent(holder: HsiAdapter.HsiViewHolder) {
        // The cast throws if this row is bound to any holder type other than ShortcutViewHolder.
        holder as ShortcutViewHolder
        // The coroutine keeps only a weak reference, so a holder that has been collected before
        // the icon is ready is skipped.
        val holderRef = WeakReference(holder)
        holder.labelView.text = label
        holder.iconJob = owner.launch {
            // Loading the icon and adapting it for the package's user both run on the IO
            // dispatcher, off the thread that binds the row.
            val icon = withContext(Dispatchers.IO) {
                iconLoader.adapt(
                    applicationInfo.loadIcon(packageManager),
                    packageUser.user
                )
            }

            // Apply the icon only while the job is active and the holder is still around
            if (isActive) {
                holderRef.get()?.setIcon(icon)
            }
        }
    }
}
