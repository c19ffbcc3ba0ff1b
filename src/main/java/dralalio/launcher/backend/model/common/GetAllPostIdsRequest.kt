/*
 * Serializes under the name get_post_ids as a WebSocketRequest subtype that carries only lastSync.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_post_ids")
data class GetAllPostIdsRequest(val lastSync: Long): WebSocketRequest()
