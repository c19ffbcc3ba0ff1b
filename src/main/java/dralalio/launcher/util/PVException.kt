package dralalio.launcher.util

import dralalio.launcher.purchase.PurchaseRecord

class PVException(
    val code: Int,
    val result: PurchaseRecord,
    cause: Throwable?
) : Exception(
    "Error code $code${cause?.message?.let { ": $it" } ?: ": No message attached."}",
    cause
) {
    /**
     * Only these codes count as retryable; code 0 alone means success.
     */
    val isRetryable = code in arrayOf(7, 4, 2, 3, 9, 10)
    val isSuccess = (code == 0)
}
