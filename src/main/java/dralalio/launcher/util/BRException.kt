/*
 * Wraps a failed BillingResult in an exception whose message carries the response code and the
 * debug message. It sorts the code into transient service failures worth retrying and all the
 * others.
 */
package dralalio.launcher.util

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult

/**
 * A billing call that ended with a response code other than OK.
 */
class BRException(val result: BillingResult) :
    Exception("Billing response code ${result.responseCode}: ${result.debugMessage}") {

    val responseCode: Int get() = result.responseCode

    /**
     * The same call may succeed later: the service timed out, was disconnected or was briefly
     * unavailable, or reported a general error.
     */
    val isRecoverable: Boolean
        get() = when (responseCode) {
            // Only these four codes count as recoverable; any other code, such as the user
            // cancelling or an item already owned, is treated as final.
            BillingResponseCode.SERVICE_TIMEOUT,
            BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.ERROR -> true
            else -> false
        }

    /** A retry is worth offering to the user, e.g. after a network problem. */
    fun isRetryable(): Boolean = isRecoverable
}
