/*
 * Keeps the home screen's weather current. Each resume tick calls refresh once nextUpdate has
 * passed. refresh starts at most one IO coroutine, which looks up the purchase token, queries the
 * service with retries, turns the answer into a WeatherData and stores it together with the
 * forecast. The tick path and the fetch path share nextUpdate and the held weather, and every
 * finished or failed fetch moves nextUpdate about an hour ahead.
 */
package weather

import dralalio.launcher.backend.model.common.CurrentWeatherDataPoint
import dralalio.launcher.backend.model.common.WeatherForecast
import dralalio.launcher.backend.model.common.WeatherResponse
import dralalio.launcher.backend.model.common.celsiusToFahrenheit
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.AppLauncher
import dralalio.launcher.util.ServerConnectionException
import dralalio.launcher.util.SwitchCaseException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import okhttp3.Request

/**
 * Fetches the weather at the stored location from the weather service, at most once an hour
 * (checked each time the launcher comes to the front), and keeps the last result. Requests carry
 * the licence token of a Pro purchase; without one nothing is fetched.
 */
class WeatherProvider(private val manager: WeatherManager, private val deps: CoreComponent) : TickListener {

    /** Time after which the next fetch is due, in milliseconds. */
    var nextUpdate = 0L

    /** The last full forecast received, for the forecast view. */
    var forecast: WeatherForecast? = null
        /**
         * Written only by cacheForecast, on the fetch coroutine.
         */
        private set

    /**
     * Volatile because the fetch coroutine writes it on an IO thread while other threads read it
     * through savedWeather.
     */
    @Volatile
    private var weather: WeatherData? = null
    /**
     * Kept so that refresh can tell whether a fetch is still running.
     */
    private var job: Job? = null

    init {
        // Registers in the constructor, so ticks arrive as soon as the provider exists.
        deps.activityObserver.resumeTicks.observe(this)
    }

    override fun onTick(time: Long) {
        // nextUpdate starts at 0, so the first tick calls refresh. After a success at time t,
        // ticks before t plus one hour do nothing.
        if (System.currentTimeMillis() > nextUpdate) refresh()
    }

    override fun onPause() = Unit

    /**
     * Fetches the weather now, unless weather is off, no location is stored or a fetch is
     * already running.
     */
    fun refresh() {
        if (!manager.isWeatherEnabled()) return
        val location = manager.getStoredLocation() ?: return
        // Checked after the cheaper guards. A job that has finished, failed or been cancelled is
        // simply replaced.
        if (job?.isActive == true) return
        job = deps.launch(Dispatchers.IO) {
            try {
                connectToServer(location)
            } catch (e: Exception) {
                Logger.logException(e, "weather fetch failed")
                // Reached when a failure is not retryable, when the retries run out, or when any
                // other exception escapes. The first tick after an hour tries again.
                nextUpdate = System.currentTimeMillis() + 1 * 60 * 60 * 1000
            }
        }
    }

    /** The last weather fetched; null before the first fetch and once it is 12 hours old. */
    fun savedWeather(): WeatherData? = weather

    fun saveWeather(weather: WeatherData?) {
        this.weather = weather
        // The home header shows the weather held now.
        (deps as? LauncherComponent)?.alarm?.scheduleRefresh(0)
    }

    /** The unit setting changed: the weather held is shown again, in the unit chosen now. */
    fun onUnitsChanged() {
        val held = weather ?: return
        // A fetch needs both a held weather and a forecast. The timestamp and icon are kept, so
        // the 12-hour age check still counts from the original fetch.
        val current = forecast?.current ?: return
        saveWeather(WeatherData(held.timestamp, formatTemperature(current), held.icon))
    }

    private suspend fun calculateNewWeather(location: GeoPoint): WeatherData? =
        calculateNewWeatherCoroutine(location, manager.getLanguage())

    /** The licence token of a Pro purchase, which the weather service takes as bearer token. */
    private suspend fun licenceToken(): String? = withContext(Dispatchers.IO) {
        // The first purchase that carries a jwt is used. With none, the result is null and no
        // request is made.
        deps.database.purchaseDao.getAll().firstNotNullOfOrNull { it.jwt }
    }

    /**
     * Runs [request] and hands the decoded answer to [parse]. Failures to connect or to read the
     * answer are retryable [ServerConnectionException]s; a refusal (4xx) is not.
     */
    private suspend fun fetchWeather(request: Request, parse: (WeatherResponse) -> WeatherData?): WeatherData? =
        withContext(Dispatchers.IO) {
            val response = try {
                deps.httpClient.newCall(request).execute()
            } catch (e: IOException) {
                throw ServerConnectionException(true, e)
            }
            response.use {
                if (response.code != 200) {
                    // Only 5xx answers are retried: 503 retries, while 401, 404 or any other
                    // non-200 code below 500 fails at once.
                    throw ServerConnectionException(response.code >= 500, null, "weather service answered ${response.code}")
                }
                val body = try {
                    response.body?.string() ?: throw ServerConnectionException(true, null, "response body null")
                } catch (e: IOException) {
                    throw ServerConnectionException(true, e)
                }
                try {
                    // Both decoding and parse run here, on the IO dispatcher, inside the
                    // response's use block.
                    parse(deps.json.decodeFromString(WeatherResponse.serializer(), body))
                } catch (e: SerializationException) {
                    // Malformed JSON is marked as not retryable.
                    throw ServerConnectionException(false, e)
                }
            }
        }

    /**
     * The current weather of [response], received at [receivedAt]: its temperature in the chosen
     * unit and the icon of its condition. Null when the response names no condition the launcher
     * has an icon for.
     */
    private fun toWeatherData(response: WeatherResponse, receivedAt: Long): WeatherData? {
        val current = response.forecast.current
        val condition = current.weather.firstOrNull() ?: return null
        val icon = try {
            // A condition with no icon throws SwitchCaseException here. It becomes null, which
            // connectToServer treats as no new data rather than as an error.
            WeatherManager.getWeatherIcon(condition)
        } catch (e: SwitchCaseException) {
            return null
        }
        return WeatherData(receivedAt, formatTemperature(current), icon)
    }

    /** The temperature of [current], in the chosen unit. */
    private fun formatTemperature(current: CurrentWeatherDataPoint): String {
        // Because celsiusToFahrenheit is applied, the service reports Celsius, so only non-metric
        // settings convert.
        val temperature = if (manager.usesMetricUnits()) current.temperature else celsiusToFahrenheit(current.temperature)
        return WeatherManager.formatTemperature(temperature)
    }

    /** Keeps the forecast of [response] in place of the one received before. */
    private fun cacheForecast(response: WeatherResponse) {
        forecast = response.forecast
    }

    private suspend fun calculateNewWeatherCoroutine(location: GeoPoint, lang: String): WeatherData? {
        // Without a client token no authenticated request can be built, so return null without
        // contacting the server.
        val token = licenceToken() ?: return null

        val request = Request.Builder().apply {
            // The base address comes from a system property, with a built-in default. Latitude,
            // longitude and language go into the query string.
            url(System.getProperty("dralalio.launcher.weather_url", "https://weather-service.example")!! + "/api/weather2?lat=${location.latitude}&long=${location.longitude}&lang=$lang")
            addHeader("Authorization", "Bearer $token")
        }.build()

        // The receipt time is taken at parse time. The forecast is cached only when the answer
        // yields a WeatherData, so an answer without a usable condition leaves the previous
        // forecast in place.
        return fetchWeather(request) { response ->
            toWeatherData(response, System.currentTimeMillis())?.also {
                cacheForecast(response)
            }
        }
    }

    /**
     * The predicate's throw makes any failure other than ServerConnectionException leave the retry
     * loop at once and reach the catch in refresh.
     */
    private suspend fun connectToServer(location: GeoPoint) {
        // Delays run from 2 s up to a 10 min cap, over at most 10 retries.
        val weather = AppLauncher.retryExponentialBackoff(times = 10, initialDelay = 2000, maxDelay = 600000, predicate = {
            // only server connection failures may be retried, anything else is rethrown
            if (it !is ServerConnectionException) throw it
            it.retryable
        }) {
            // A missing token makes this return null without any request, which counts as a
            // finished fetch with no new data.
            calculateNewWeather(location)
        }
        // Reached only when the call finished without throwing, even if it returned null.
        recordSuccess()
        // The time is taken after the retries, so backoff delays are not counted into the next
        // hour.
        val time = System.currentTimeMillis()
        if (weather != null) {
            // saveWeather also schedules the header refresh. For example, a nextUpdate of 0
            // becomes time plus one hour, while a nextUpdate already later than now stays as it
            // is.
            saveWeather(weather)
            // success, wait for next hour
            if (time > nextUpdate) nextUpdate = time + 1 * 60 * 60 * 1000
        } else {
            // no new data: drop cached weather older than 12 hours, try again in an hour
            val saved = savedWeather()
            // For example, weather received at t is cleared by a null result at t plus 13 hours,
            // but kept at t plus 11 hours.
            if (saved != null && time > saved.timestamp + 12 * 60 * 60 * 1000) {
                saveWeather(null)
            }
            // Unconditional, so a later nextUpdate is pulled back to one hour from now.
            nextUpdate = time + 1 * 60 * 60 * 1000
        }
    }

    /** Time of the last answer from the weather service. */
    private var lastSuccess = 0L

    /**
     * Called for every fetch that finished without throwing, including those that gave no weather
     * or made no request for lack of a token.
     */
    private fun recordSuccess() {
        lastSuccess = System.currentTimeMillis()
    }
}
