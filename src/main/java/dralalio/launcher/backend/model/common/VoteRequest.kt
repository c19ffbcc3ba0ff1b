/*
 * Serializable request carrying the post and option identifiers of one vote.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("vote")
data class VoteRequest(
    val postId: Int,
    val optionId: Int,
) : WebSocketRequest()
