// Stand-in for the Play Billing Library 3.x (com.android.billingclient:billing), which is not
// served here: a purchase, read from the JSON that Google Play signs, as in the library.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {

    private val parsed = JSONObject(originalJson)

    annotation class PurchaseState {
        companion object {
            const val UNSPECIFIED_STATE = 0
            const val PURCHASED = 1
            const val PENDING = 2
        }
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?) {
        val responseCode: Int get() = billingResult.responseCode
    }

    val orderId: String get() = parsed.optString("orderId")

    val packageName: String get() = parsed.optString("packageName")

    val sku: String get() = parsed.optString("productId")

    val purchaseTime: Long get() = parsed.optLong("purchaseTime")

    val purchaseToken: String get() = parsed.optString("token", parsed.optString("purchaseToken"))

    /** In the JSON 0 is purchased and 4 pending; the library maps them to [PurchaseState]. */
    @PurchaseState
    val purchaseState: Int
        get() = when (parsed.optInt("purchaseState", 1)) {
            // Any other value, including the default 1 when the key is missing, gives
            // UNSPECIFIED_STATE in this stub, unlike the Play Billing Library, which reports every
            // value but 4 as PURCHASED.
            0 -> PurchaseState.PURCHASED
            4 -> PurchaseState.PENDING
            else -> PurchaseState.UNSPECIFIED_STATE
        }

    val isAcknowledged: Boolean get() = parsed.optBoolean("acknowledged", true)

    val isAutoRenewing: Boolean get() = parsed.optBoolean("autoRenewing")

    override fun equals(other: Any?) = other is Purchase && other.originalJson == originalJson && other.signature == signature

    override fun hashCode() = originalJson.hashCode()

    override fun toString() = "Purchase. Json: $originalJson"
}

class PurchaseHistoryRecord(val originalJson: String, val signature: String) {

    private val parsed = JSONObject(originalJson)

    val sku: String get() = parsed.optString("productId")

    val purchaseTime: Long get() = parsed.optLong("purchaseTime")

    val purchaseToken: String get() = parsed.optString("token", parsed.optString("purchaseToken"))

    override fun toString() = "PurchaseHistoryRecord. Json: $originalJson"
}
