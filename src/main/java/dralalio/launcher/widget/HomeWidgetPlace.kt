/*
 * Reports itself as replacing while the widget host has no custom widget. On accept, it removes
 * every other stored widget and closes the list screen.
 */
package dralalio.launcher.widget

import dralalio.launcher.core.LauncherImpl
import weather.WidgetItemInfo

/**
 * The home screen's widget place, which shows one widget in place of the favorites. A new widget
 * takes it: with no widget there yet it replaces the favorites (the user is asked first),
 * otherwise the widgets shown before it are removed.
 */
class HomeWidgetPlace(private val component: LauncherImpl) : WidgetItemInfo {
    override val isReplacing: Boolean
        get() = !component.widgetHost.hasCustomWidget()

    override fun accept(widget: LauncherWidget) {
        for (old in component.launcherModel.getWidgets()) {
            // Comparing ids keeps the accepted widget itself, even when it is already in the
            // model.
            if (old.itemInfo.id != widget.itemInfo.id) {
                component.widgetHost.removeWidget(old)
            }
        }
        // The home screen, where the widget shows, comes back from the list screen it was
        // picked on.
        component.launcherScreen.hideListScreen()
    }
}
