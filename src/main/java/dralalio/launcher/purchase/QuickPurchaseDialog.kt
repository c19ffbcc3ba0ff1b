/*
 * Shows an alert with the promotion's text, or a stock benefit text when no promotion runs.
 * Confirming hands the purchase to QuickPurchaseCallback.
 */
package dralalio.launcher.purchase

import android.app.AlertDialog
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.ui.BaseActivity
import java.lang.ref.WeakReference

/**
 * Offers pro in a small dialog instead of the purchase screen; confirming starts the billing flow
 * for the promoted (or default) yearly subscription at once.
 */
object QuickPurchaseDialog {

    fun show(activity: BaseActivity, model: PurchaseModel, anchor: View?, source: PurchaseFeature) {
        // The anchor and activity are passed as weak references, so the callback does not keep
        // them reachable once they go away; cancel only closes the dialog.
        AlertDialog.Builder(activity)
            .setTitle(R.string.purchase_pro_title)
            .setMessage(model.getPromoBanner()?.text ?: activity.getText(R.string.purchase_pro_benefit_support_development))
            .setPositiveButton(R.string.upgrade_to_pro) { _, _ ->
                QuickPurchaseCallback(model, WeakReference(anchor), source).launchQuickPurchase(WeakReference(activity))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
