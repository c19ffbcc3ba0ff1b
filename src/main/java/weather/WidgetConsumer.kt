/*
 * Declares the one callback through which a newly added launcher widget is handed on.
 */
package weather

import dralalio.launcher.widget.LauncherWidget

/**
 * Receives a widget once it was added to the launcher.
 */
fun interface WidgetConsumer {
    fun accept(widget: LauncherWidget)
}
