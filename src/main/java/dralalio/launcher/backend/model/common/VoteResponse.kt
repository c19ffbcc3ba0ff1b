/*
 * Serializable vote reply holding only a status code.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("vote")
data class VoteResponse(
    override val status: Int,
) : WebSocketResponse() {
    /**
     * The type identifier mirrors the status value.
     */
    override val typeId: Int
        get() = status
}
