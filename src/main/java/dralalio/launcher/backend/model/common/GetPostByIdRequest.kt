package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Shares the "get_post" serial name with GetPostByIdResponse; postId is sent as "id".
 */
@Serializable
@SerialName("get_post")
data class GetPostByIdRequest(
        @SerialName("id") val postId: Int,
) : WebSocketRequest() {
    // Uses the serial name rather than the property name.
    override fun toString(): String = "GetPostByIdRequest(id=$postId)"
}
