package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
sealed class WebSocketResponse {
    /**
     * Each subclass supplies its own type id; the sealed base limits subclasses.
     */
    abstract fun getTypeId(): Int
}
