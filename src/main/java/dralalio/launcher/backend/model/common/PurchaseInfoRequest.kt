/*
 * Serializable data class that pairs a product SKU string with a purchase token string.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseInfoRequest(
    val sku: String,
    val purchaseToken: String
)
