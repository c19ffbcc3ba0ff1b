/*
 * Host view that shows only a rounded box background and ignores every RemoteViews update, so
 * nothing from a widget provider is ever drawn inside it.
 */
package dralalio.launcher.widget

import android.annotation.SuppressLint
import android.widget.RemoteViews
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl

/**
 * A placeholder AppWidgetHostView.
 */
@SuppressLint("ViewConstructor")
class PlaceholderHostView(
        owner: LauncherImpl
) : LauncherAppWidgetHostView(owner) {
    init {
        setWillNotDraw(false)
        setBackgroundResource(R.drawable.box_background_rounded)
    }

    //  Don't proxy anything to a AppWidgetHostView
    override fun updateAppWidget(remoteViews: RemoteViews) {}
}
