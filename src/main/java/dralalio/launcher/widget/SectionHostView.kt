package dralalio.launcher.widget

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import dralalio.launcher.core.LauncherImpl
import weather.HsiAdapter
import weather.HsiListener
import weather.Logger

class SectionHostView(
    screen: LauncherImpl,
    listener: HsiListener,
    view: View,
) : HsiAdapter.HsiViewHolder(screen, listener, view) {

    private var section: LauncherWidget? = null

    private var currentView: LauncherAppWidgetHostView? = null

    private var lastSize: Int? = null

    private fun rebuildView(k: LauncherWidget) {
        val layout = itemView as FrameLayout
        currentView?.let { layout.removeView(it) }
        val hostView  = launcher.widgetHost.createWidgetView(k, this)
        if (hostView != null) {
            if (ready) {
                k.updateWidgetSize(layout, hostView, true)
            }
            // A view can have only one parent, and addView throws if it is still attached
            // elsewhere.
            val par = hostView.parent as? ViewGroup
            par?.removeView(hostView)
            try {
                layout.addView(hostView)
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
        // Null here makes later size updates skip.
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
            section?.let { rebuildView(it) }
        }
    }

    // Widget views are only built once the posted callback above has run.
    private var ready = false

    fun setSection(k: LauncherWidget) {
        // Rebuild only when the widget id changes; the same id keeps the current view.
        if (!(section != null && section!!.widgetId == k.widgetId)) {
            section = k
            if (ready) {
                rebuildView(k)
            }
        }
        if (ready) {
            currentView?.let {
                // Forces a resize on the first call or when the alignment changed.
                k.updateWidgetSize(itemView, it, lastSize == null || k.alignment != lastSize)
            }
        }
        if (!(lastSize != null && lastSize == k.alignment)) {
            lastSize = k.alignment
        }
    }

    fun isInteractive(): Boolean = true

    fun refresh() {
        if (!ready) return
        val lastSec = section
        if (lastSec != null)  {
            rebuildView(lastSec)
        }
    }

    override fun toString(): String {
        return "Gg7uyxipRf0qbHwLZ5VWdw(Og7uyxipWvopdA=$section)"
    }
}
