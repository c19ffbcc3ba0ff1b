/*
 * Converts Celsius readings to the unit on screen through one shared switch, which is read at
 * every conversion.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * The weather service reports temperatures in Celsius; they are shown in the unit that the weather
 * settings choose, which [metric] follows.
 */
object Temperatures {
    /**
     * Volatile, so a change made on one thread is seen by conversions running on other threads.
     */
    @Volatile
    var metric = true

    fun convert(celsius: Float): Float = if (metric) celsius else celsiusToFahrenheit(celsius)
}

fun Float.convertTemperature(): Float = Temperatures.convert(this)

/**
 * For example, 20 °C gives 20 × 9 / 5 + 32 = 68 °F.
 */
fun celsiusToFahrenheit(celsius: Float): Float = celsius * 9f / 5f + 32f

/**
 * The "temp" object of a daily forecast: the temperature of each part of the day, in Celsius.
 */
@Serializable
data class DailyTemperatures(
    val day: Float,
    val min: Float = day,
    val max: Float = day,
)
