// Stand-in for the Play Billing Library 3.x (com.android.billingclient:billing), which is not
// served here. There is no Play Store behind it: it connects, reports no purchases, lists a
// requested product with no price, and every purchase flow ends with BILLING_UNAVAILABLE, so
// nothing can be bought. Only a test may put purchases in, through setPurchasesForTest.
// Callbacks arrive on the main thread, as in the library.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class BillingClient private constructor(
    private val context: Context,
    private val purchasesUpdatedListener: PurchasesUpdatedListener
) {

    @Retention(AnnotationRetention.SOURCE)
    annotation class BillingResponseCode {
        companion object {
            const val SERVICE_TIMEOUT = -3
            const val FEATURE_NOT_SUPPORTED = -2
            const val SERVICE_DISCONNECTED = -1
            const val OK = 0
            const val USER_CANCELED = 1
            const val SERVICE_UNAVAILABLE = 2
            const val BILLING_UNAVAILABLE = 3
            const val ITEM_UNAVAILABLE = 4
            const val DEVELOPER_ERROR = 5
            const val ERROR = 6
            const val ITEM_ALREADY_OWNED = 7
            const val ITEM_NOT_OWNED = 8
        }
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class SkuType {
        companion object {
            const val INAPP = "inapp"
            const val SUBS = "subs"
        }
    }

    class Builder internal constructor(private val context: Context) {
        private var pendingPurchasesEnabled = false
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases(): Builder {
            pendingPurchasesEnabled = true
            return this
        }

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun build(): BillingClient {
            require(pendingPurchasesEnabled) { "Support for pending purchases must be enabled." }
            val listener = requireNotNull(listener) { "Please provide a valid listener for purchases updates." }
            return BillingClient(context.applicationContext ?: context, listener)
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        // Setup always succeeds after one post to the main looper, and
        // onBillingServiceDisconnected is never called; the library binds to the Play Store
        // service and can report a failed setup or a later disconnect.
        mainHandler.post {
            isReady = true
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""))
        }
    }

    fun endConnection() {
        isReady = false
    }

    fun queryPurchases(@SkuType skuType: String): Purchase.PurchasesResult {
        if (!isReady) {
            return Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null)
        }
        return Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), purchasesOf(skuType))
    }

    fun queryPurchaseHistoryAsync(@SkuType skuType: String, listener: PurchaseHistoryResponseListener) {
        if (!isReady) {
            mainHandler.post { listener.onPurchaseHistoryResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null) }
            return
        }
        // History is built only from the purchases a test has set for the type, so consumed or
        // earlier purchases never appear, unlike the library, which reads the history from the
        // Play Store.
        val history = purchasesOf(skuType).mapTo(ArrayList()) { PurchaseHistoryRecord(it.originalJson, it.signature) }
        mainHandler.post { listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), history) }
    }

    /**
     * Without a store there are no prices: each requested product comes back with only its id and
     * type.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        if (!isReady) {
            mainHandler.post { listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null) }
            return
        }
        val details = params.skusList.mapTo(ArrayList()) { sku ->
            SkuDetails(JSONObject().put("productId", sku).put("type", params.skuType).toString())
        }
        mainHandler.post { listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details) }
    }

    /**
     * No purchase can be made here: the flow ends with BILLING_UNAVAILABLE, reported to the
     * listener on the main thread after this returns.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // activity is not used: the library starts the Play purchase screen from it, while here no
        // screen opens.
        val code = if (isReady) BillingResponseCode.BILLING_UNAVAILABLE else BillingResponseCode.SERVICE_DISCONNECTED
        val flowResult = result(code, "Google Play is not available to buy ${params.skuDetails.sku}")
        mainHandler.post { purchasesUpdatedListener.onPurchasesUpdated(flowResult, null) }
        return flowResult
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val code = when {
            !isReady -> BillingResponseCode.SERVICE_DISCONNECTED
            acknowledge(params.purchaseToken) -> BillingResponseCode.OK
            else -> BillingResponseCode.ITEM_NOT_OWNED
        }
        mainHandler.post { listener.onAcknowledgePurchaseResponse(result(code, "")) }
    }

    private fun result(code: Int, message: String) =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    companion object {
        /** Purchases by SKU type; empty unless a test set them. */
        private val purchases = HashMap<String, List<Purchase>>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        /**
         * For tests only: the purchases that every client reports for [skuType] from now on.
         */
        @JvmStatic
        fun setPurchasesForTest(@SkuType skuType: String, list: List<Purchase>) {
            synchronized(purchases) {
                purchases[skuType] = ArrayList(list)
            }
        }

        private fun purchasesOf(skuType: String): List<Purchase> = synchronized(purchases) {
            ArrayList(purchases[skuType] ?: emptyList())
        }

        /** Marks the purchase with [token] acknowledged; false when no purchase has it. */
        private fun acknowledge(token: String): Boolean = synchronized(purchases) {
            for ((type, list) in purchases) {
                val index = list.indexOfFirst { it.purchaseToken == token }
                if (index >= 0) {
                    val old = list[index]
                    val json = JSONObject(old.originalJson).put("acknowledged", true).toString()
                    purchases[type] = list.toMutableList().also { it[index] = Purchase(json, old.signature) }
                    return true
                }
            }
            false
        }
    }
}
