package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.R
import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.scrollbar.ScrollbarSectionIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import weather.BaseLauncherScreen
import weather.ItemInfo
import weather.ScreenType
import weather.SectionTitleItem
import weather.TitleItem

class SecondaryWidgetPreviewScreen(
    screen: LauncherScreen,
    val widgetSource: ItemInfo,
    private val widgetInfos: List<AppWidgetProviderInfo>,
) : BaseLauncherScreen(screen, ScreenType.WIDGET_PREVIEW_SECONDARY) {

    val minHeight = context.resources.getDimensionPixelSize(R.dimen.widget_preview_secondary_min_height)
    val maxHeight = context.resources.getDimensionPixelSize(R.dimen.widget_preview_secondary_max_height)

    override fun createTitle(): TitleItem =
        TitleItem(context.getText(launcher.getWidgetHost().getTitleResId()))

    override suspend fun updateHsiListAndScrollbarAsync() {
        // The index is built on Dispatchers.Default; items and sections are applied after
        // withContext returns, back on the caller's dispatcher.
        val index = withContext(Dispatchers.Default) {
            ScrollbarSectionIndex(launcher, 30).apply {
                // The section title goes first, then one preview per provider info, in list order.
                addItem(SectionTitleItem(launcher, launcher.getTextSource().textManager))
                widgetInfos.forEach {
                    addItem(WidgetPreviewItem(launcher, this@SecondaryWidgetPreviewScreen, it))
                }
            }
        }
        setItems(index.items)
        setDecorations(index.sections)
    }
}
