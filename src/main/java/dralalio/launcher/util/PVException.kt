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

    /** The licence server refused this purchase, or billing no longer shows it. */
    val isRejected: Boolean
        get() = code == ErrorCode.NotFound || code == ErrorCode.InvalidJwt || code == 9 || code == 10

    /** The licence server answered 401: the login was not accepted. */
    val isUnauthorized: Boolean
        get() = (cause as? HttpException)?.code == 401

    /**
     * Codes of failures in talking to the licence server.
     */
    object ErrorCode {
        const val Network = 0
        const val NotFound = 1
        const val InvalidJwt = 2
        const val Unexpected = 3
        const val TokenExpired = 4
    }
}
