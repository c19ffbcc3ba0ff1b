package weather

private suspend fun WeatherProvider.calculateNewWeatherCoroutine(location: GeoPoint, lang: String): WeatherData? {
    // Without a client token no authenticated request can be built, so return null without
    // contacting the server.
    val token = session().client().token() ?: return null

    val request = Request.Builder().apply {
        url("https://weather-service.example/api/weather2?lat=${location.latitude}&long=${location.longitude}&lang=$lang")
        addHeader("Authorization", "Bearer $token")
    }.build()

    return session().client().fetchWeather(request) { response ->
        cachedWeather(response, System.currentTimeMillis())?.also {
            removeCachedWeather(response)
        }
    }
}
