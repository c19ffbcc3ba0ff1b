package dralalio.launcher.purchase

import android.view.View
import weather.BinaryAction
import weather.Lambda

internal object PurchaseViewAction : Lambda<Unit>(2), BinaryAction<View, PromoItem.Host, Unit> {
    /**
     * All binding is left to the host's holder; this object keeps no state.
     */
    override fun applyToView(view: View, host: PromoItem.Host) {
        host.holder.bind(view)
    }
}
