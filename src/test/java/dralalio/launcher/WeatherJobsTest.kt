package dralalio.launcher

import android.location.Location
import androidx.core.content.edit
import dralalio.launcher.backend.weather.WeatherServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import dralalio.launcher.backend.model.common.WeatherCondition
import weather.WeatherManager
import weather.WeatherPrecipitation
import java.util.Locale

/**
 * The weather job of the launcher's own WeatherManager: weather is a pro feature, so without pro
 * nothing goes to the weather service (stand-in, started here); and the location and unit rules
 * the weather rests on.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherJobsTest {
    private lateinit var server: WeatherServerStandIn
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        server = WeatherServerStandIn.start("{}")
    }

    @After
    fun tearDown() {
        Locale.setDefault(locale)
        server.close()
    }

    @Test
    fun withoutProWeatherStaysOffAndNoRequestIsSent() {
        val (home, component) = LauncherProcess.start()
        val weather = component.weather
        // Setup turns weather on and asks where for.
        weather.showSetup()
        LauncherProcess.settle()
        assertNotNull(home.get().dialog)
        store(weather, 51.5, -0.12)
        assertNotNull(weather.getStoredLocation())

        assertFalse(component.purchaseHelper.getPurchaseStatus().isPro)
        assertFalse(weather.isWeatherEnabled())
        assertFalse(weather.shouldPromptForLocation())
        // Coming to the front is when the weather is fetched.
        home.pause().resume()
        weather.provider.refresh()
        LauncherProcess.settle()
        assertTrue(server.requests.toString(), server.requests.isEmpty())
        assertNull(weather.provider.savedWeather())
    }

    @Test
    fun unitsAreMetricExceptInUsLiberiaAndMyanmarUnlessTheUserChose() {
        Locale.setDefault(Locale.US)
        val component = LauncherProcess.start().second
        val weather = component.weather
        assertFalse(weather.usesMetricUnits())
        // The first sample is 28 °C.
        assertEquals("82°", weather.getWeatherConditions().first().temperatureText)

        Locale.setDefault(Locale.UK)
        assertTrue(weather.usesMetricUnits())
        assertEquals("28°", weather.getWeatherConditions().first().temperatureText)

        component.preferences.edit { putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", false) }
        assertFalse(weather.usesMetricUnits())
    }

    @Test
    fun aStaleFixedLocationIsClearedAndADynamicOneKept() {
        val weather = LauncherProcess.start().second.weather
        assertNull(weather.getStoredLocation())

        store(weather, 51.5, -0.12)
        val stored = weather.getStoredLocation()!!
        assertEquals(51.5f, stored.latitude)
        assertEquals(-0.12f, stored.longitude)

        weather.setLocationDynamic(true)
        weather.clearStaleLocation()
        assertNotNull(weather.getStoredLocation())

        weather.setLocationDynamic(false)
        weather.clearStaleLocation()
        assertNull(weather.getStoredLocation())
    }

    @Test
    fun conditionsMapToIconsAndPrecipitationInOverlapOrder() {
        val freezingRain = WeatherCondition(511, "freezing rain", "13d")
        assertEquals(R.drawable.ic_weather_snow, WeatherManager.getWeatherIcon(freezingRain))
        assertEquals(WeatherPrecipitation.SNOW, WeatherManager.getPrecipitationType(freezingRain))
        val squalls = WeatherCondition(771, "squalls", "50d")
        assertEquals(R.drawable.ic_weather_windy, WeatherManager.getWeatherIcon(squalls))
        assertEquals(WeatherPrecipitation.NONE, WeatherManager.getPrecipitationType(squalls))
        assertEquals(R.drawable.ic_weather_sleet, WeatherManager.getWeatherIcon(WeatherCondition(611, "sleet", "13d")))
        assertEquals(R.drawable.ic_weather_broken_clouds_night, WeatherManager.getWeatherIcon(WeatherCondition(803, "broken clouds", "04n")))
        assertEquals("30%", WeatherManager.formatPrecipitation(0.25f))
        assertNull(WeatherManager.formatPrecipitation(0.24f))
        assertEquals("-2°", WeatherManager.formatTemperature(-2.5f))
    }

    /** Stores a location as the device's location fix does. */
    private fun store(weather: WeatherManager, latitude: Double, longitude: Double) = runBlocking {
        weather.setComponent(Location("test").apply {
            this.latitude = latitude
            this.longitude = longitude
        })
    }
}
