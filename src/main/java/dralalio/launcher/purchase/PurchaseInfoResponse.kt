package dralalio.launcher.purchase

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseInfoResponse(
    val expiryTimeMillis: Long,
    val paymentState: Int,
) {
    /**
     * A paymentState of exactly 2 is a free trial; every other value is not.
     */
    val isFreeTrial: Boolean get() = paymentState == 2
}
