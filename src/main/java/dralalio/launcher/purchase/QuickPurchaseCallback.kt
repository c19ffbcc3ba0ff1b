/*
 * Starts a coroutine that tries a direct yearly-SKU purchase and then opens the purchase screen
 * for the given feature. It is used as a callback that receives a weak activity reference.
 */
package dralalio.launcher.purchase

import android.view.View
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.BRException
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

internal class QuickPurchaseCallback(private val model: PurchaseModel,
                                     private val viewRef: WeakReference<View>,
                                     private val feature: PurchaseFeature)
    : (WeakReference<BaseActivity>) -> Unit {
    override fun invoke(activityRef: WeakReference<BaseActivity>) = launchQuickPurchase(activityRef)

    fun launchQuickPurchase(activityRef: WeakReference<BaseActivity>) {
        // Runs in the model's app-level coroutine scope, not tied to the view's lifecycle.
        model.appComponent.launch {
            try {
                // The promo banner's yearly SKU takes priority over the default one.
                val skuId = model.getPromoBanner()?.skus?.yearly ?: model.getDefaultSkus().yearly
                val skuIds = listOf(skuId)
                val details = model.querySkuDetails(skuIds, true)
                // Read after the query, so a destroyed activity returns early and also skips
                // openPurchaseScreen.
                val activity = activityRef.get() ?: return@launch
                // Only the first returned detail is used, and an empty result skips the purchase
                // flow.
                if (details.isNotEmpty()) model.launchPurchaseFlow(activity, details.first())
            } catch (e: BRException) {
            }
            // The view may already be gone, so null can be passed here.
            model.openPurchaseScreen(viewRef.get(), feature)
        }
    }
}
