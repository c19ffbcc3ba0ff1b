/*
 * Shows one icon as a list row: binding the view passes the icon to the provider, and content
 * binding sets the split-word label and shows the provider's cached drawable when the holder
 * accepts it, otherwise it loads the drawable in a coroutine and sets it only if the job is still
 * active and the holder still exists.
 */
package dralalio.launcher.icon

import android.view.View
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.util.IdentifierFormatter
import dralalio.launcher.util.LazyFactory
import weather.HsiAdapter
import weather.IconHolder
import weather.ListItemBase
import java.lang.ref.WeakReference
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CustomIconItem(
    context: LauncherImpl,
    private val provider: IconListProvider,
    val info: IconItem
) : ListItemBase(context, 15) {

    private val label by LazyFactory.create { IdentifierFormatter.splitWords(info.name, false) }

    override fun onBindView(holder: HsiAdapter.HsiViewHolder, view: View) {
        super.onBindView(holder, view)
        provider.setCustomIcon(info)
    }

    override fun bindContent(holder: HsiAdapter.HsiViewHolder) {
        // Throws IllegalArgumentException for any other holder type.
        require(holder is IconHolder)

        val cachedIcon = provider.getDrawable(info.index())

        holder.labelView.text = label

        // A true result means no background load is started.
        if (holder.showIcon(cachedIcon)) {
            return
        }

        // Load the icon in the background; the holder may be recycled meanwhile, so only a weak reference is kept
        val weakHolder = WeakReference(holder)
        holder.setLoadJob(owner.launch {
            val icon = provider.loadDrawable(info.index())
            // Skips setting the icon once the job is cancelled, and on a null load result.
            if (icon != null && isActive) {
                weakHolder.get()?.setIcon(icon)
            }
        })
    }

}
