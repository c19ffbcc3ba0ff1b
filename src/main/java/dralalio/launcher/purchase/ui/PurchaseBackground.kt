/*
 * Hosts one purchase-screen background layer: construction inflates the layout into the host
 * activity's root container, and onCreateSuspend runs onCreate, and through it onViewReady, only
 * after view.awaitLayout returns.
 */
package dralalio.launcher.purchase.ui

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import dralalio.launcher.purchase.PurchaseHost
import weather.awaitLayout

abstract class PurchaseBackground(
    private val host: PurchaseHost,
    @LayoutRes layoutId: Int
) {
    protected val activity = host.activity

    protected val model = host.component.purchaseHelper

    protected val container = host.activity.rootContainer

    /**
     * attachToRoot is false so the container supplies layout params without attaching the view;
     * the init block below adds it exactly once.
     */
    protected val view = activity.layoutInflater.inflate(layoutId, container, false) as ViewGroup

    init {
        container.addView(view)
    }

    suspend fun onCreateSuspend() {
        view.awaitLayout()
        onCreate()
    }

    open suspend fun onCreate() {
        onViewReady()
    }

    protected open suspend fun onViewReady() {}

    open fun onStart() {}

    open fun onStop() {}

    /**
     * Shows the screen; the base only waits for the first layout, so overrides animate measured
     * views.
     */
    open suspend fun startAnimation() {
        view.awaitLayout()
    }

    /**
     * The base removes the view at once, with no animation to wait for.
     */
    open suspend fun destroyAndWaitForAnimation() {
        container.removeView(view)
    }

    open fun onStateChanged(height: Int) {}
}
