package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Sealed, so decoding selects the subclass from a type discriminator field.
 */
@Serializable
public sealed class WebSocketRequest {
}

/**
 * The text frame that carries this request over the stream socket.
 */
fun WebSocketRequest.toJson(json: Json): String = json.encodeToString(WebSocketRequest.serializer(), this)
