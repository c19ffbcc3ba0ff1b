/*
 * Builds the list entry for one app's widgets and sizes its preview from the app's smallest
 * widget. Binding the entry either binds that single widget to the host's target or opens a
 * secondary screen listing all of them. Label, icon and preview are loaded off the main thread in
 * a job attached to the view holder.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.view.View
import weather.HsiAdapter
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.icon.ShapeRenderer
import dralalio.launcher.scrollbar.LabelSection
import dralalio.launcher.scrollbar.NavItem
import dralalio.launcher.util.ViewUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import weather.ListItemBase
import weather.logError

class WidgetPrimaryPreviewHsi(
        owner: LauncherImpl,
        private val host: WidgetPreviewHost,
        private val appInfo: ApplicationInfo,
        providerList: List<AppWidgetProviderInfo>,
        private val iconStyle: ShapeRenderer
) : ListItemBase(owner, 17) {
    private val label: CharSequence = appInfo.loadLabel(host.packageManager())
    val ellipsizedLabel: String = host.textNormalizer().sanitize(label.toString())
    private val section: NavItem = LabelSection(ellipsizedLabel)

    // Smallest widget first
    private val providers = providerList
        .sortedWith(Comparator { first, second ->
            (first.minWidth * first.minHeight).compareTo(second.minWidth * second.minHeight)
        })
    /**
     * Throws if providerList is empty. Providers are sorted by minWidth times minHeight, and the
     * sort is stable, so this is the smallest widget and ties keep input order.
     */
    private val firstProvider = providers.first()

    override val navItem get() = section

    override fun onBindView(holder: HsiAdapter.HsiViewHolder, view: View) {
        // A lone provider is bound directly, while several are passed, already sorted, to a
        // secondary screen.
        if (providers.size == 1) {
            owner.widgetHost.bindProviderInfo(firstProvider, host.bindTarget())
        } else {
            val screen = SecondaryWidgetPreviewScreen(owner, host.bindTarget(), providers)
            owner.launcherScreen.show(screen)
        }
    }

    override fun bindContent(holder: HsiAdapter.HsiViewHolder) {
        require(holder is HomeTileWidgetPreview)
        val metrics = context.resources.displayMetrics
        val height = firstProvider.minHeight * metrics.density
        // Width is floored at 1 so the ratio below can't divide by zero.
        val width = kotlin.math.max(firstProvider.minWidth * metrics.density, 1f)
        val ratio = height / width

        // Taller widgets get a taller preview, kept within the host's limits
        val finalHeight = height * 0.25 * kotlin.math.max(1f, ratio)
        // At density 1, a 100 by 400 widget has ratio 4 and gets 400 × 0.25 × 4 = 400 px. A 250 by
        // 110 widget has a ratio under 1 and gets 27.5 px, which is raised to the host minimum if
        // it falls below it.
        ViewUtils.setViewHeight(holder.previewFrame(), finalHeight.toInt().coerceIn(
            host.minPreviewHeight(), host.maxPreviewHeight()
        ))

        // A weak reference keeps the background job from holding a recycled view alive, and
        // clearing first removes the previous preview.
        val weakRef = WeakReference(holder)
        holder.clearPreview()
        holder.attachJob(owner.launch {
            val item = withContext(Dispatchers.Default) {
                val amountText = context.resources.getQuantityString(
                    R.plurals.widgets_amount, providers.size, providers.size)

                val previewDrawable = try {
                    // Falls back to the provider icon when there is no preview image. Any
                    // exception is logged and leaves the preview null.
                    firstProvider.loadPreviewImage(context, 0) ?: firstProvider.loadIcon(context, 0)
                } catch (e: Exception) {
                    e.logError()
                    null
                }

                val styledDrawable = iconStyle.render(appInfo.loadIcon(host.packageManager()), owner.iconLoader.reshapeNonAdaptiveIcons())
                PreviewItem(label, amountText, previewDrawable, styledDrawable)
            }

            if (isActive) {
                weakRef.get()?.bindPreview(item.label, item.amountText, item.preview, item.icon)
            }
        })
    }

    private class PreviewItem(
            val label: CharSequence,
            val amountText: CharSequence,
            val preview: Drawable?,
            val icon: Drawable?
    )

    companion object
}
