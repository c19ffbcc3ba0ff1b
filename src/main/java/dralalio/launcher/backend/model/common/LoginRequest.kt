package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * Body of the licence server's `/api/login`: the purchase to log in with and the device asking.
 */
@Serializable
data class LoginRequest(
    val purchaseToken: String,
    val productId: String,
    val packageName: String,
    val deviceId: String,
)
