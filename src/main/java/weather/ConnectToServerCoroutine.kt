package weather

import dralalio.launcher.util.AppLauncher
import dralalio.launcher.util.ServerConnectionException

private suspend fun WeatherProvider.connectToServer(location: GeoPoint) {
    // Delays run from 2 s up to a 10 min cap, over at most 10 retries.
    val weather = AppLauncher.retryWithBackoff(maxRetries = 10, initialDelayMs = 2000, maxDelayMs = 600000, shouldRetry = {
        // only server connection failures may be retried, anything else is rethrown
        if (it !is ServerConnectionException) throw it
        it.isRetryable
    }) {
        calculateNewWeather(location)
    }
    // Reached only when the call finished without throwing, even if it returned null.
    AppLauncher.recordSuccess()
    val time = System.currentTimeMillis()
    if (weather != null) {
        saveWeather(weather)
        // success, wait for next hour
        if (time > nextUpdate) nextUpdate = time + 1 * 60 * 60 * 1000
    } else {
        // no new data: drop cached weather older than 12 hours, try again in an hour
        val saved = savedWeather()
        if (saved != null && time > saved.timestamp + 12 * 60 * 60 * 1000) {
            saveWeather(null)
        }
        // Unconditional, so a later nextUpdate is pulled back to one hour from now.
        nextUpdate = time + 1 * 60 * 60 * 1000
    }
}
