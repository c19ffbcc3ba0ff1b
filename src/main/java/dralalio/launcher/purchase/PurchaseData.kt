/*
 * Wraps a billing library Purchase so its SKU, token, order id and purchase time can be read as a
 * PurchaseRecord. Each getter reads the wrapped purchase on every call, so nothing is stored here.
 */
package dralalio.launcher.purchase

import com.android.billingclient.api.Purchase

/**
 * A purchase as billing reports it, seen as a [PurchaseRecord] (e.g. to name it in an error).
 */
class PurchaseData(private val purchase: Purchase) : PurchaseRecord {
    override val sku: String get() = purchase.sku
    override val purchaseToken: String get() = purchase.purchaseToken
    override val orderId: String get() = purchase.orderId
    override val purchaseTimeMillis: Long get() = purchase.purchaseTime
}
