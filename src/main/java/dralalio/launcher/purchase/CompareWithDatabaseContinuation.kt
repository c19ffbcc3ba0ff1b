/*
 * Runs the database sync on the IO dispatcher. Only when the sync reports that verification is
 * required does it start verification on the manager, back in the caller's context.
 */
package dralalio.launcher.purchase

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CompareWithDatabaseContinuation(
    private val manager: PurchaseVerificationManager,
    private val purchases: List<Purchase>,
) {
    suspend operator fun invoke() {
        val verificationRequired = withContext(Dispatchers.IO) {
            VerifyPurchasesContinuation(manager, purchases)()
        }
        if (verificationRequired) {
            manager.startPurchaseVerification()
        }
    }
}
