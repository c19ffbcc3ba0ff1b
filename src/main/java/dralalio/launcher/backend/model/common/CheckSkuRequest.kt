/*
 * Serializable pair of SKU and app version strings, sent together as one value.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
data class CheckSkuRequest(
    val sku: String,
    val appVersion: String,
)
