package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to get the votes for the given post.
 */
@Serializable
@SerialName("get_votes")
data class GetVotesForPostRequest(
    val id: Int
) : WebSocketRequest()
