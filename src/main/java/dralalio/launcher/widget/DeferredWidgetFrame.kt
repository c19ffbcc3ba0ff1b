/*
 * A widget host view with a rounded background that discards every RemoteViews update, so provider
 * content never appears.
 */
package dralalio.launcher.widget

import android.annotation.SuppressLint
import android.widget.RemoteViews
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl

@SuppressLint("ViewConstructor")
class DeferredWidgetFrame(component: LauncherImpl) : LauncherAppWidgetHostView(component) {

    init {
        // Clears the view group's default skip-draw flag so its own draw pass runs.
        setWillNotDraw(false)
        setBackgroundResource(R.drawable.box_rounded_widget_deferred)
    }

    override fun updateAppWidget(views: RemoteViews?) = Unit
}
