/*
 * Carries a closing app and its window surface, read from the extras of a home intent. resolve
 * builds it on Android R and up, returning null unless both the component and the surface are
 * present. applyBounds then places that surface within one SurfaceControl transaction.
 */
package dralalio.launcher.ui

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Intent
import android.graphics.RectF
import android.os.Build
import android.os.Process
import android.os.UserHandle
import android.view.SurfaceControl
import weather.AppSource

/**
 * The app that is closing back to home, and the surface of its window that shrinks onto the app's
 * row. Read from the home intent.
 */
@TargetApi(Build.VERSION_CODES.R)
class CloseAppConfig(val item: AppSource, private val surface: SurfaceControl) {

    /**
     * Moves and scales the app's window surface onto [bounds], which stand in the coordinates of
     * [parent].
     */
    fun applyBounds(bounds: RectF, parent: SurfaceControl?) {
        // A released surface is left alone, and no transaction is started.
        if (!surface.isValid) {
            return
        }
        SurfaceControl.Transaction().use {
            // Reparenting happens only to a valid parent; with none, the bounds apply in the
            // surface's current parent.
            if (parent != null && parent.isValid) {
                it.reparent(surface, parent)
            }
            it.setPosition(surface, bounds.left, bounds.top)
            // Sizes are truncated to whole pixels, so bounds 120.7 wide give a buffer width of
            // 120.
            it.setBufferSize(surface, bounds.width().toInt(), bounds.height().toInt())
            it.setVisibility(surface, true)
            it.apply()
        }
    }

    companion object {
        const val EXTRA_COMPONENT = "dralalio.launcher.extra.CLOSING_APP"
        const val EXTRA_USER = "dralalio.launcher.extra.CLOSING_APP_USER"
        const val EXTRA_SURFACE = "dralalio.launcher.extra.CLOSING_APP_SURFACE"

        /**
         * Null when the intent names no closing app or carries no surface.
         */
        fun resolve(intent: Intent): CloseAppConfig? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return null
            }
            val component = intent.getParcelableExtra<ComponentName>(EXTRA_COMPONENT) ?: return null
            val surface = intent.getParcelableExtra<SurfaceControl>(EXTRA_SURFACE) ?: return null
            // A missing user extra means the launcher's own user.
            val user = intent.getParcelableExtra<UserHandle>(EXTRA_USER) ?: Process.myUserHandle()
            return CloseAppConfig(AppSource(component, user), surface)
        }
    }
}
