// Stand-in for the Play Billing Library 3.x (com.android.billingclient:billing), which is not
// served here: the result of a billing call, a response code and a debug message.
package com.android.billingclient.api

class BillingResult private constructor(
    @BillingClient.BillingResponseCode val responseCode: Int,
    val debugMessage: String
) {

    class Builder internal constructor() {
        private var responseCode = BillingClient.BillingResponseCode.OK
        private var debugMessage = ""

        fun setResponseCode(@BillingClient.BillingResponseCode responseCode: Int): Builder {
            this.responseCode = responseCode
            return this
        }

        fun setDebugMessage(debugMessage: String): Builder {
            this.debugMessage = debugMessage
            return this
        }

        fun build() = BillingResult(responseCode, debugMessage)
    }

    override fun toString() = "Response Code: $responseCode, Debug Message: $debugMessage"

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
