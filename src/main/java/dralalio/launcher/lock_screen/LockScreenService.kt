/*
 * Exposes a screen-lock action through an accessibility service: the connected service stores
 * itself in a static slot for other code to reach, and unbinding clears it, so getInstance returns
 * null whenever no service is connected.
 */
package dralalio.launcher.lock_screen

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

class LockScreenService : AccessibilityService() {
    companion object {
        private var instance: LockScreenService? = null

        fun getInstance(): LockScreenService? {
            return instance
        }
    }

    fun lockScreen(): Boolean {
        return performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // We don't care about any events
    }

    override fun onInterrupt() {
        // We don't care about any events
    }

    override fun onServiceConnected() {
        instance = this
    }

    /**
     * Returning false means onRebind is not requested when clients bind again.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return false
    }
}
