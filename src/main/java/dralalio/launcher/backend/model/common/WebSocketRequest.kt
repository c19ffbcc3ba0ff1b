package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * Sealed, so decoding selects the subclass from a type discriminator field.
 */
@Serializable
public sealed class WebSocketRequest {
}
