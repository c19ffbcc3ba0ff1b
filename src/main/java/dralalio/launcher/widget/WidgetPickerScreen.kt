/*
 * Builds the picker's list on the default dispatcher. Every provider the widget host reports is
 * grouped by package and profile, each group becomes one preview row, and the rows are added by
 * label to a section index whose items and section decorations the screen then shows. The screen
 * is also the WidgetPreviewHost of its rows. It hands them the package manager, the label
 * normalizer, the home screen's widget place as bind target, and a preview height range read once
 * from dimension resources at construction.
 */
package dralalio.launcher.widget

import android.content.pm.PackageManager
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.ScrollbarSectionIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import weather.BaseLauncherScreen
import weather.Sanitizer
import weather.ScreenHeader
import weather.ScreenType
import weather.WidgetItemInfo

/**
 * The widget picker: a row for each app that offers widgets ("Mail, 2 widgets"), under the title
 * of the settings row that opens it. Nothing is bound until a row is tapped: then the app's widget
 * is bound, or the list of its widgets opens when it has more than one. The picked widget takes
 * the home screen's widget place.
 */
class WidgetPickerScreen(launcher: LauncherImpl) :
    BaseLauncherScreen(launcher, ScreenType.WIDGET_PREVIEW), WidgetPreviewHost {

    private val textNormalizer = Sanitizer(launcher)
    private val iconStyle = launcher.iconLoader.createShapeRenderer()
    private val homeWidgetPlace = HomeWidgetPlace(launcher)
    private val minHeight = context.resources.getDimensionPixelSize(R.dimen.widget_preview_secondary_min_height)
    private val maxHeight = context.resources.getDimensionPixelSize(R.dimen.widget_preview_secondary_max_height)

    override fun createTitle(): ScreenHeader =
        ScreenHeader(context.getText(launcher.widgetHost.getCustomWidgetTitleRes()))

    override suspend fun updateHsiListAndScrollbarAsync() {
        // Only the grouping, lookups and sorting run on Dispatchers.Default; withContext returns
        // to the caller's context before setItems and setDecorations run.
        val index = withContext(Dispatchers.Default) {
            // The providers are grouped by their app and user; an app that is not installed has no
            // row.
            val rows = launcher.widgetHost.getAllProviders()
                .groupBy { it.provider.packageName to it.profile }
                .mapNotNull { (app, providers) ->
                    try {
                        // Only the package name is looked up, so groups of the same app for
                        // different profiles each make their own row from the same
                        // ApplicationInfo.
                        val info = packageManager().getApplicationInfo(app.first, 0)
                        WidgetPrimaryPreviewHsi(launcher, this@WidgetPickerScreen, info, providers, iconStyle)
                    } catch (e: PackageManager.NameNotFoundException) {
                        null
                    }
                }
            ScrollbarSectionIndex(launcher, 30).apply {
                rows.sortedBy { it.ellipsizedLabel }.forEach { addItem(it) }
            }
        }
        setItems(index.items)
        setDecorations(index.sections)
    }

    override fun packageManager(): PackageManager = context.packageManager

    override fun textNormalizer(): Sanitizer = textNormalizer

    override fun bindTarget(): WidgetItemInfo = homeWidgetPlace

    override fun minPreviewHeight(): Int = minHeight

    override fun maxPreviewHeight(): Int = maxHeight
}
