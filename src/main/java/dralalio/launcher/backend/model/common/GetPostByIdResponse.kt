package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Same "get_post" name as the request; "data" must be present but may be null.
 */
@Serializable
@SerialName("get_post")
data class GetPostByIdResponse(
        override val status: Int,
        @SerialName("data") val post: Post?
) : WebSocketResponse() {
    // Uses the serial names rather than the property names.
    override fun toString(): String = "GetPostByIdResponse(status=$status, data=$post)"
}
