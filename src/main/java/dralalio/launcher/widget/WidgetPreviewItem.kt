/*
 * Shows one widget provider as a list row. Binding sizes the preview frame from the provider's
 * minimum dimensions, then loads the badged label and preview off the main thread and hands the
 * loading job to the holder. Binding the view passes the provider to the widget host.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import android.view.View
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.util.ViewUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather.HsiAdapter
import weather.ListItemBase
import weather.WidgetPreviewHolder

class WidgetPreviewItem internal constructor(
    owner: LauncherImpl,
    private val screen: SecondaryWidgetPreviewScreen,
    private val providerInfo: AppWidgetProviderInfo
) : ListItemBase(owner, 16) {

    override fun bindContent(holder: HsiAdapter.HsiViewHolder) {
        require(holder is WidgetPreviewHolder)
        val metrics = context.resources.displayMetrics
        val preferredHeight = providerInfo.minHeight * metrics.density
        // Width is floored at 1 so the ratio never divides by zero.
        val preferredWidth = maxOf(providerInfo.minWidth * metrics.density, 1f)
        val aspectRatio = preferredHeight / preferredWidth
        // Half the scaled height, enlarged only for tall widgets: minHeight 100 and minWidth 200
        // at density 2 give ratio 0.5, so 200 × 0.5 × 1 = 100 px before clamping.
        ViewUtils.setViewHeight(
            holder.previewFrame(),
            (preferredHeight * 0.5 * maxOf(1f, aspectRatio)).toInt()
                .coerceIn(screen.minHeight, screen.maxHeight),
        )

        if (holder.shouldSkipBind(cacheKey = providerInfo.provider.flattenToString(), profile = providerInfo.profile)) return

        val holderRef = WeakReference(holder)
        // A weak reference keeps a pending load from holding a recycled or detached holder alive.
        val job = owner.launch {
            val loaded = withContext(Dispatchers.Default) {
                val pm = context.packageManager
                val label = providerInfo.loadLabel(pm)
                val badgedLabel = pm.getUserBadgedLabel(label, providerInfo.profile)
                // Falls back to the provider icon when no preview image loads.
                val preview = providerInfo.loadPreviewImage(context, 0)
                    ?: providerInfo.loadIcon(context, 0)
                badgedLabel to preview
            }
            // Skips binding if the job was cancelled during loading.
            if (isActive) {
                holderRef.get()?.bindPreview(loaded.first, loaded.second)
            }
        }
        holder.attachJob(job)
    }

    override fun onBindView(holder: HsiAdapter.HsiViewHolder, view: View) {
        owner.widgetHost.bindProviderInfo(providerInfo, screen.widgetSource)
    }

    companion object
}
