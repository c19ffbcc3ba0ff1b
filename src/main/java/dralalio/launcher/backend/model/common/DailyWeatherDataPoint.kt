/*
 * Decodes one forecast day with kotlinx.serialization, renaming short JSON keys and adding a
 * derived millisecond time plus shortcuts to the day temperature and the first weather condition.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class DailyWeatherDataPoint(
    @SerialName("dt") val timestamp: Long,
    val sunrise: Long = 0L,
    val sunset: Long = 0L,
    @SerialName("temp") val temperatures: DailyTemperatures,
    @SerialName("pop") val precipitationProbability: Float = 0.0F,
    val weather: List<WeatherCondition> = emptyList()
) {
    // "dt" is in seconds
    @Transient
    val timestampMillis: Long = timestamp * 1000
    val dayTemperature: Float by lazy(LazyThreadSafetyMode.NONE) { temperatures.day }
    /**
     * Throws NoSuchElementException when weather is empty, which is its default value.
     */
    val firstWeather: WeatherCondition
        get() = weather.first()
}
