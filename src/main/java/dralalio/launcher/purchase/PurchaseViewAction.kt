/*
 * Binds a promo view by handing it to the host's holder.
 */
package dralalio.launcher.purchase

import android.view.View

internal object PurchaseViewAction : (View, PromoAdapter.Host) -> Unit {
    override fun invoke(view: View, host: PromoAdapter.Host) {
        host.holder.bind(view)
    }
}
