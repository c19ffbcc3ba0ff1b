/*
 * Adds long-press forwarding to AppWidgetHostView and links the view to the holder that displays
 * it. Every touch passes through watchLongPress, both in the intercept step and in the touch step,
 * so the long-press timer runs whether or not a child view handles the gesture. When it fires, the
 * holder's row view performs the long click, and the rest of the gesture is taken away from the
 * children.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetHostView
import android.view.MotionEvent
import android.view.View
import dralalio.launcher.core.LauncherImpl

/**
 * Base of every widget frame on the home screen: the views the host creates, the deferred frames
 * and the placeholders. It knows the list holder that shows it, so a deferred frame can ask that
 * holder to build the real view once the host listens.
 */
open class LauncherAppWidgetHostView(protected val component: LauncherImpl) :
    AppWidgetHostView(component.context) {

    private var widgetViewHolder: SectionHostView? = null

    /** A long press anywhere on the widget, on its own views too, is the long press of its row. */
    private val longPress = LongPressHandler(this, View.OnLongClickListener {
        // Without a holder, the long click is reported as not handled.
        widgetViewHolder?.itemView?.performLongClick() ?: false
    })

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = watchLongPress(ev)

    /** The touches that no view of the widget takes end here, so the row sees none of them. */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        watchLongPress(ev)
        // Returning true keeps the rest of the gesture coming here, which the long-press check
        // needs in order to see ACTION_UP.
        return true
    }

    /**
     * Starts the long press check with a gesture and stops it at its end. Returns true once the
     * long press fired, so the widget's views get no more of the gesture.
     */
    private fun watchLongPress(ev: MotionEvent): Boolean {
        // After the long press has fired, the next event cancels it and is intercepted, so the
        // children get ACTION_CANCEL instead of a click.
        if (longPress.isTriggered) {
            longPress.cancel()
            return true
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> longPress.start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> longPress.cancel()
        }
        return false
    }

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
