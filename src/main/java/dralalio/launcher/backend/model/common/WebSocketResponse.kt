package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
sealed class WebSocketResponse {
    abstract val status: Int

    /**
     * A subclass may supply its own type id; the sealed base limits subclasses.
     */
    open val typeId: Int
        get() = status
}
