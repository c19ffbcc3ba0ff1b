package dralalio.launcher.widget

import android.appwidget.AppWidgetHostView
import dralalio.launcher.core.LauncherImpl

/**
 * Base of every widget frame on the home screen: the views the host creates, the deferred frames
 * and the placeholders. It knows the list holder that shows it, so a deferred frame can ask that
 * holder to build the real view once the host listens.
 */
open class LauncherAppWidgetHostView(protected val component: LauncherImpl) :
    AppWidgetHostView(component.context) {

    private var widgetViewHolder: SectionHostView? = null

    fun setWidgetViewHolder(holder: SectionHostView) {
        widgetViewHolder = holder
    }

    /**
     * Drops the current content; the default view shows until the next update arrives.
     */
    fun reset() {
        removeAllViews()
        updateAppWidget(null)
    }

    /**
     * A deferred frame asks its holder to rebuild, which now creates the real widget view. Other
     * frames already show their content and stay as they are.
     */
    fun loadIfDeferred() {
        if (this is DeferredWidgetFrame) {
            widgetViewHolder?.refresh()
        }
    }
}
