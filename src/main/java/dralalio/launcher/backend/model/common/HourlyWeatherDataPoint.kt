/*
 * Holds one hourly forecast entry decoded with kotlinx.serialization, adding a millisecond
 * timestamp, lazily converted temperatures and the first listed condition.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class HourlyWeatherDataPoint(
    @SerialName("dt") val timestamp: Long,
    @SerialName("temp") val temperature: Float,
    @SerialName("feels_like") val feelsLike: Float,
    @SerialName("pop") val precipitationProbability: Float = 0f,
    private val weather: List<WeatherCondition> = emptyList()
) {
    /**
     * Excluded from serialization and derived from seconds, e.g. 60 becomes 60000.
     */
    @Transient
    val timestampMillis: Long = timestamp * 1000

    // Temperature values passed through the shared conversion, computed on first access
    val convertedTemperature: Float by lazy(LazyThreadSafetyMode.NONE) {
        Temperatures.convert(temperature)
    }

    /**
     * LazyThreadSafetyMode.NONE skips locking, so concurrent first reads may convert twice.
     */
    private val convertedFeelsLike: Float by lazy(LazyThreadSafetyMode.NONE) {
        Temperatures.convert(feelsLike)
    }

    /**
     * Null when the weather list is empty.
     */
    val condition: WeatherCondition?
        get() = weather.firstOrNull()
}
