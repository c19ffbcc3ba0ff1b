package dralalio.launcher.purchase

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseInfoResponse(
    val expiryTimeMillis: Long,
    val paymentState: Int,
) {
    /**
     * Only a paymentState of exactly 2 counts as paid; every other value reads as unpaid.
     */
    val isPaid: Boolean get() = paymentState == 2
}
