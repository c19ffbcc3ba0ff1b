/*
 * Shows a secondary widget-preview screen with a section title item followed by one preview item
 * per given provider info, in list order. The items and section decorations are collected in a
 * ScrollbarSectionIndex on the default dispatcher. They are applied with setItems and
 * setDecorations only after that work returns. The title text comes from the widget host's custom
 * title resource.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.ScrollbarSectionIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import weather.BaseLauncherScreen
import weather.WidgetItemInfo
import weather.ScreenType
import weather.SectionTitleItem
import weather.ScreenHeader

class SecondaryWidgetPreviewScreen(
    component: LauncherImpl,
    val widgetSource: WidgetItemInfo,
    private val widgetInfos: List<AppWidgetProviderInfo>,
) : BaseLauncherScreen(component, ScreenType.WIDGET_PREVIEW_SECONDARY) {

    val minHeight = context.resources.getDimensionPixelSize(R.dimen.widget_preview_secondary_min_height)
    val maxHeight = context.resources.getDimensionPixelSize(R.dimen.widget_preview_secondary_max_height)

    override fun createTitle(): ScreenHeader =
        ScreenHeader(context.getText(launcher.widgetHost.getCustomWidgetTitleRes()))

    override suspend fun updateHsiListAndScrollbarAsync() {
        val index = withContext(Dispatchers.Default) {
            // The title item is added before the loop so it comes ahead of every preview.
            ScrollbarSectionIndex(launcher, 30).apply {
                addItem(SectionTitleItem(launcher, launcher.fontManager))
                widgetInfos.forEach {
                    addItem(WidgetPreviewItem(launcher, this@SecondaryWidgetPreviewScreen, it))
                }
            }
        }
        // Runs after withContext returns, back in the caller's context rather than on the default
        // dispatcher.
        setItems(index.items)
        setDecorations(index.sections)
    }
}
