package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "data" key has no default, so it must be present, but it may be null.
 */
@Serializable
@SerialName("get_post_ids")
data class GetAllPostIdsResponse(
        override val status: Int,
        @SerialName("data") val postIds: List<Int>?
) : WebSocketResponse() {
    // Uses the serial names rather than the property names.
    override fun toString(): String = "GetAllPostIdsResponse(status=$status, data=$postIds)"
}
