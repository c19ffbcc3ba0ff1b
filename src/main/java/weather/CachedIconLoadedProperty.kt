/*
 * Exposes a widget's cachedIconLoaded flag as a property reference bound to that widget, read from
 * its receiver.
 */
package weather

import dralalio.launcher.widget.LauncherWidget
import kotlin.jvm.internal.PropertyReference0

private class CachedIconLoadedProperty(widget: LauncherWidget) :
        PropertyReference0(widget, LauncherWidget::class.java, "cachedIconLoaded", "getCachedIconLoaded()Z", 0) {
    override fun get() = (receiver as LauncherWidget).cachedIconLoaded
}
