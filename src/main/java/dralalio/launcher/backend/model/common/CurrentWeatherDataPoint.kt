/*
 * Holds one current-weather reading decoded from JSON keys dt, temp, feels_like and weather,
 * exposes its time in milliseconds and its converted temperatures, and can become an hourly point
 * once a precipitation value is supplied.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class CurrentWeatherDataPoint(
    @SerialName("dt") val timestamp: Long,
    @SerialName("temp") val temperature: Float,
    @SerialName("feels_like") val feelsLike: Float,
    val weather: List<WeatherCondition> = emptyList(),
) {
    // Seconds to milliseconds
    @Transient
    val timestampMillis = timestamp * 1000

    /**
     * Each value is converted on first read and then cached; NONE mode skips locking, so threads
     * reading it at the same time may each run the conversion.
     */
    val temperatureConverted by lazy(LazyThreadSafetyMode.NONE) { temperature.convertTemperature() }
    val feelsLikeConverted by lazy(LazyThreadSafetyMode.NONE) { feelsLike.convertTemperature() }

    fun toHourly(precipitation: Float) =
        HourlyWeatherDataPoint(timestamp, temperature, feelsLike, precipitation, weather)
}
