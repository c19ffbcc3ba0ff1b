package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * Answer of `/api/login`: the licence JWT, or an error message.
 */
@Serializable
data class LoginResponse(
    val token: String? = null,
    val error: String? = null,
)
