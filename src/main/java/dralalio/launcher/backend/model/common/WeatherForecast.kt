/*
 * Models a serializable forecast: current conditions plus minutely, hourly and daily series.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * Missing series decode as empty lists, since each has a default.
 */
@Serializable
public class WeatherForecast(
    val current: CurrentWeatherDataPoint,
    val minutely: List<MinutelyWeatherDataPoint> = listOf(),
    val hourly: List<HourlyWeatherDataPoint> = listOf(),
    val daily: List<DailyWeatherDataPoint> = listOf(),
)
