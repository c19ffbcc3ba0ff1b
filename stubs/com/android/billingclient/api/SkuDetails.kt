// Stand-in for the Play Billing Library 3.x (com.android.billingclient:billing), which is not
// served here: a product's details and the parameter builders of the calls that take them.
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(val originalJson: String) {

    private val parsed = JSONObject(originalJson)

    val sku: String get() = parsed.optString("productId")

    val type: String get() = parsed.optString("type")

    val price: String get() = parsed.optString("price")

    val title: String get() = parsed.optString("title")

    val description: String get() = parsed.optString("description")

    val freeTrialPeriod: String get() = parsed.optString("freeTrialPeriod")

    val subscriptionPeriod: String get() = parsed.optString("subscriptionPeriod")

    override fun toString() = "SkuDetails: $originalJson"
}

class SkuDetailsParams private constructor(val skuType: String, val skusList: List<String>) {

    class Builder internal constructor() {
        private var skuType = ""
        private var skusList: List<String> = emptyList()

        fun setSkusList(skusList: List<String>): Builder {
            this.skusList = ArrayList(skusList)
            return this
        }

        fun setType(@BillingClient.SkuType type: String): Builder {
            this.skuType = type
            return this
        }

        /**
         * In this stub build never throws: a type or list never set gives an empty one, while the
         * library's build throws IllegalArgumentException for either.
         */
        fun build() = SkuDetailsParams(skuType, skusList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val skuDetails: SkuDetails,
    val oldSku: String?,
    val oldSkuPurchaseToken: String?
) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        private var oldSku: String? = null
        private var oldSkuPurchaseToken: String? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder {
            this.skuDetails = skuDetails
            return this
        }

        fun setOldSku(oldSku: String, purchaseToken: String): Builder {
            this.oldSku = oldSku
            this.oldSkuPurchaseToken = purchaseToken
            return this
        }

        fun build(): BillingFlowParams {
            val details = requireNotNull(skuDetails) { "SkuDetails must be set" }
            return BillingFlowParams(details, oldSku, oldSkuPurchaseToken)
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {

    class Builder internal constructor() {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder {
            this.purchaseToken = purchaseToken
            return this
        }

        fun build() = AcknowledgePurchaseParams(requireNotNull(purchaseToken) { "Purchase token must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
