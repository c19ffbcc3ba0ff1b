/*
 * Holds one LauncherWidget's host view inside the FrameLayout item view. No host view is built
 * until a callback posted to the item view sets ready; before that, setWidget only records the
 * widget. rebuildView removes the previous host view, asks the widget host for a new one, sizes
 * it, detaches it from any old parent and adds it. Once ready, setWidget rebuilds only when the
 * widget id changes but resizes on every call.
 */
package dralalio.launcher.widget

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import dralalio.launcher.core.LauncherImpl
import weather.HsiAdapter
import weather.HsiListener
import weather.Logger

class SectionHostView(
    component: LauncherImpl,
    listener: HsiListener,
    view: View,
) : HsiAdapter.HsiViewHolder(component, listener, view) {

    private var widget: LauncherWidget? = null

    private var currentView: LauncherAppWidgetHostView? = null

    /**
     * Alignment from the previous setWidget call; null until the first call, which forces the
     * resize flag to true.
     */
    private var lastAlignment: Int? = null

    private fun rebuildView(widget: LauncherWidget) {
        val layout = itemView as FrameLayout
        currentView?.let { layout.removeView(it) }
        val hostView  = launcher.widgetHost.createWidgetView(widget, this)
        if (hostView != null) {
            if (ready) {
                widget.updateWidgetSize(layout, hostView, true)
            }
            // A view that already has a parent cannot be added again, so it is detached first.
            val parent = hostView.parent as? ViewGroup
            parent?.removeView(hostView)
            try {
                layout.addView(hostView)
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
        currentView = hostView
    }

    /**
     * The callback runs after construction, so the ready initializer below has already set it
     * to false by then.
     */
    init {
        itemView.post {
            if (ready) return@post
            ready = true
            widget?.let { rebuildView(it) }
        }
    }

    // Widget views are only built once the posted callback above has run.
    private var ready = false

    fun setWidget(widget: LauncherWidget) {
        if (!(this.widget != null && this.widget!!.widgetId == widget.widgetId)) {
            this.widget = widget
            if (ready) {
                rebuildView(widget)
            }
        }
        if (ready) {
            currentView?.let {
                widget.updateWidgetSize(itemView, it, lastAlignment == null || widget.alignment != lastAlignment)
            }
        }
        // Stores the current alignment; the condition only skips writing an equal value.
        if (!(lastAlignment != null && lastAlignment == widget.alignment)) {
            lastAlignment = widget.alignment
        }
    }

    fun isInteractive(): Boolean = true

    fun refresh() {
        if (!ready) return
        val widget = this.widget
        if (widget != null)  {
            rebuildView(widget)
        }
    }

    override fun toString(): String {
        return "Gg7uyxipRf0qbHwLZ5VWdw(Og7uyxipWvopdA=$widget)"
    }
}
