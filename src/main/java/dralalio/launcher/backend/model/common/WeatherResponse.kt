/*
 * Wraps a forecast with its provider name and a timestamp for serialization.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
public data class WeatherResponse(val timestamp: Long, val provider: String, val forecast: WeatherForecast)
