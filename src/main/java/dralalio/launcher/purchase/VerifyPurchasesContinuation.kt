/*
 * Wraps the manager's database sync, and its result tells CompareWithDatabaseContinuation whether
 * verification must start.
 */
package dralalio.launcher.purchase

import com.android.billingclient.api.Purchase

internal class VerifyPurchasesContinuation(
    private val manager: PurchaseVerificationManager,
    private val purchases: List<Purchase>,
) {
    suspend operator fun invoke() = manager.syncDatabase(purchases)
}
