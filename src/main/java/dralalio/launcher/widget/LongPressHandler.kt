/*
 * Detects a long press on a view. start posts a check that runs after the system long-press
 * timeout, and cancel removes the pending check. The check runs only while the view is attached,
 * has window focus and has not already fired. It calls the listener, or the view's own long click
 * when there is none.
 */
package dralalio.launcher.widget

import android.view.View
import android.view.ViewConfiguration

class LongPressHandler(val view: View, val listener: View.OnLongClickListener?) {

    private val timeout: Int = ViewConfiguration.getLongPressTimeout()
    private var checkRunnable: LongPressCheck? = null
    private var triggered = false

    val isTriggered: Boolean get() = triggered

    fun start() {
        triggered = false
        if (checkRunnable == null) {
            checkRunnable = LongPressCheck()
        }
        view.postDelayed(checkRunnable, timeout.toLong())
    }

    fun cancel() {
        triggered = false
        checkRunnable?.let {
            view.removeCallbacks(it)
            checkRunnable = null
        }
    }

    inner class LongPressCheck : Runnable {
        override fun run() {
            if (view.parent != null && view.hasWindowFocus() &&  !isTriggered) {
                // Only a long click that returns true clears the pressed state and marks the press
                // as triggered.
                if (listener?.onLongClick(view) ?: view.performLongClick()) {
                    view.isPressed = false
                    triggered = true
                }
            }
        }
    }
}
