/*
 * Bridges the billing library's acknowledgement callback to a suspended coroutine. On OK it
 * refreshes the manager's purchases and resumes normally. Any other code may first reconnect or
 * report the error, then resumes with a PVException that wraps the purchase.
 */
package dralalio.launcher.purchase

import dralalio.launcher.util.BRException
import dralalio.launcher.util.PVException
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CancellableContinuation
import weather.Logger
import weather.reportError
import kotlin.coroutines.resume

internal class AcknowledgeResponseListener internal constructor(
    private val continuation: CancellableContinuation<Unit>,
    private val manager: PurchaseVerificationManager,
    private val purchase: Purchase,
) : AcknowledgePurchaseResponseListener {

    override fun onAcknowledgePurchaseResponse(result: BillingResult) {
        when (result.responseCode) {
            BillingResponseCode.OK -> {
                manager.refreshPurchases(true)
                continuation.resume(Unit)
                // Returning here keeps the shared failure path below from resuming the
                // continuation a second time.
                return
            }
            BillingResponseCode.SERVICE_DISCONNECTED -> {
                // A disconnect starts a reconnect, but this acknowledgement still falls through
                // and fails.
                manager.purchaseModel.reconnect()
            }
            BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.ERROR -> {
                // Not reported
            }
            else -> {
                reportError(BRException(result))
            }
        }
        val exception = BRException(result)
        Logger.logError(exception, "Acknowledgment failed")
        // Every non-OK code ends here. The first PVException argument is 6 when the BRException is
        // not recoverable and 0 otherwise.
        continuation.resumeWith(
            Result.failure(
                PVException(
                    if (!exception.isRecoverable) 6 else 0,
                    PurchaseData(purchase),
                    BRException(result),
                ),
            ),
        )
    }
}
