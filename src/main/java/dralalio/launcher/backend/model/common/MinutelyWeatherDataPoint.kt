package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The "dt" key holds seconds; a missing precipitation value decodes as 0.
 */
@Serializable
data class MinutelyWeatherDataPoint(
    @SerialName("dt") val timestamp: Long,
    val precipitation: Float = 0f
) {
    // Derived from the serialized seconds value; not itself serialized
    @Transient
    val timestampMillis = timestamp * 1_000
}
