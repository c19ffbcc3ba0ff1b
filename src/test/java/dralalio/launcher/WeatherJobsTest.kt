/*
 * Tests the weather and calendar parts of the home header under Robolectric. They run against a
 * WeatherServerStandIn that records each request line, against FakeCalendar, and with a pro
 * purchase placed in billing and in the purchase table. Each test starts the launcher through
 * LauncherProcess, grants pro where weather should work, then drives dialogs through clickInDialog
 * and reads the header through headerText. tearDown restores the global state that tests change,
 * so nothing leaks into the next test: the locale, the time zone, the billing purchases and the
 * static calendar events. The plain rules are checked on WeatherManager directly: units, stale
 * locations and how conditions map.
 */
package dralalio.launcher

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.CalendarContract
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.edit
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import dralalio.launcher.backend.weather.WeatherServerStandIn
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.dialog.SheetDialog
import dralalio.launcher.purchase.PurchaseEntity
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import dralalio.launcher.backend.model.common.WeatherCondition
import weather.HourlyForecastAdapter
import weather.WeatherManager
import weather.WeatherPrecipitation
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

/**
 * The weather job of the launcher's own WeatherManager: weather is a pro feature, so without pro
 * nothing goes to the weather service (stand-in, started here); with pro (given by the test) the
 * home header shows the weather and the next calendar event, and the location is typed in,
 * searched for or taken from the device; and the location and unit rules the weather rests on.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherJobsTest {
    /**
     * Started fresh for every test, with an empty JSON object as its weather answer. Tests set
     * weatherJson before the fetches they check.
     */
    private lateinit var server: WeatherServerStandIn
    /**
     * The defaults at construction. tearDown puts them back after tests switch to the UK, the US
     * or a shifted zone.
     */
    private val locale = Locale.getDefault()
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        server = WeatherServerStandIn.start("{}")
    }

    @After
    fun tearDown() {
        Locale.setDefault(locale)
        TimeZone.setDefault(zone)
        server.close()
        // Clears the placed purchase, so the next test's launcher starts unpaid.
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, emptyList())
        // events lives in the companion and is shared across tests, so it is emptied after each
        // one.
        FakeCalendar.events.clear()
    }

    @Test
    fun theHomeHeaderShowsTheNextEventOnceEventsAreOn() {
        val application = RuntimeEnvironment.getApplication()
        // The calendar permission, together with the provider registered under CalendarContract's
        // authority, lets the launcher's calendar queries reach FakeCalendar.
        shadowOf(application).grantPermissions(Manifest.permission.READ_CALENDAR)
        val now = System.currentTimeMillis()
        // Two events, 2 and 26 hours ahead. The header should show only the nearer one.
        FakeCalendar.events += "Dentist" to now + 2 * HOUR
        FakeCalendar.events += "Team standup" to now + 26 * HOUR
        Robolectric.setupContentProvider(FakeCalendar::class.java, CalendarContract.AUTHORITY)
        val (controller, component) = LauncherProcess.start()
        val home = controller.get()
        givePro(component)
        // Even with pro, the event line stays hidden until events are enabled.
        assertEquals(View.GONE, header(home).findViewById<View>(R.id.event_text_primary).visibility)

        // The calendar prompt that pro brings opens the events dialog: Enable.
        clickPromptButton(home, home.getString(R.string.pref_calendar_home_events_explanation))
        clickInDialog(home, home.getString(R.string.button_enable))
        // The header updates asynchronously, so the test settles until the text starts with the
        // event title. The full text has the form "title · In …".
        settle { headerText(home, R.id.event_text_primary)?.startsWith("Dentist") == true }
        assertTrue(component.calendar.isEnabled)
        assertTrue(headerText(home, R.id.event_text_primary), headerText(home, R.id.event_text_primary)!!.startsWith("Dentist · In "))

        // The event is gone; the refresh at the next tick shows the one after it.
        FakeCalendar.events.removeAt(0)
        // Pause, then resume, is the refresh point the header is expected to use.
        controller.pause().resume()
        settle { headerText(home, R.id.event_text_primary)?.startsWith("Team standup") == true }
        assertTrue(headerText(home, R.id.event_text_primary), headerText(home, R.id.event_text_primary)!!.startsWith("Team standup · "))

        // While home stays in front, the system's minute tick shows the time a minute on (the zone
        // is moved a minute ahead here) and the event added since.
        FakeCalendar.events += "Call" to System.currentTimeMillis() + 90 * 60_000L
        // The new default zone's offset is the old offset at this instant plus 60000 ms. Every
        // local time formatted afterwards is therefore one minute later.
        TimeZone.setDefault(SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 60_000, "a minute ahead"))
        // Sent as a broadcast while home stays resumed, as the system sends its tick each minute.
        home.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        settle { headerText(home, R.id.event_text_primary)?.startsWith("Call") == true }
        // Date() formatted in the shifted zone must match the clock text, which shows that the
        // clock was redrawn after the change.
        assertEquals(DateFormat.getTimeFormat(home).format(Date()), headerText(home, R.id.clock))
        assertEquals("Call · In 1 hour", headerText(home, R.id.event_text_primary))
    }

    @Test
    fun theHomeHeaderShowsTheWeatherInTheChosenUnitsAndTheHourlyForecast() {
        // The UK locale brings metric units and lang=en in the request.
        Locale.setDefault(Locale.UK)
        // The current temperature is 17.4, and the next two hours are 18.2 and 16.0, all under
        // condition 800 with a day icon.
        server.weatherJson = weatherJson(17.4f, """{"id":800,"description":"clear sky","icon":"01d"}""", 18.2f, 16.0f)
        val (controller, component) = LauncherProcess.start()
        val home = controller.get()
        givePro(component)
        val weather = component.weather
        // Weather is switched on directly in the preferences, skipping the setup dialog.
        component.preferences.edit { putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true) }
        // A stored location's weather is fetched at once.
        store(weather, 51.5, -0.12)
        // 17.4 is shown as "17°". Exactly one request is expected, carrying the stored coordinates
        // and the language.
        settle { headerText(home, R.id.weather_temperature) == "17°" }
        assertEquals("17°", headerText(home, R.id.weather_temperature))
        assertEquals(listOf("GET /api/weather2?lat=51.5&long=-0.12&lang=en"), server.requests)

        // The held temperature follows the units at once, without a new fetch.
        chooseUnits(home, weather, R.string.weather_units_imperial)
        // In imperial, 17.4 °C becomes 17.4 × 9/5 + 32 = 63.32, shown as "63°". The request count,
        // still 1 below, proves that no new fetch was made.
        assertEquals("63°", headerText(home, R.id.weather_temperature))
        chooseUnits(home, weather, R.string.weather_units_metric)
        assertEquals(1, server.requests.size)

        // Snow at -3.6 is expected to show as "-4°", rounded to the nearest degree.
        server.weatherJson = weatherJson(-3.6f, """{"id":601,"description":"snow","icon":"13d"}""", -2.2f, -5.0f)
        // An explicit refresh asks the server again, and it now answers with snow.
        weather.provider.refresh()
        settle { headerText(home, R.id.weather_temperature) == "-4°" }
        assertEquals("-4°", headerText(home, R.id.weather_temperature))
        val icon = header(home).findViewById<ImageView>(R.id.weather_icon).drawable
        // Drawables are compared by their constant state, because each getDrawable call returns a
        // new object.
        assertEquals(home.getDrawable(R.drawable.ic_weather_snow)!!.constantState, icon.constantState)

        // A tap on the weather shows the hourly forecast.
        header(home).findViewById<View>(R.id.weather_temperature).performClick()
        settle()
        // The hourly list is found in the sheet by its adapter type. Its items are the two hourly
        // points only: -2.2 gives "-2°" and -5.0 gives "-5°".
        val hours = findView(sheet(home)) { it is RecyclerView && it.adapter is HourlyForecastAdapter } as RecyclerView
        assertEquals(listOf("-2°", "-5°"), (hours.adapter as HourlyForecastAdapter).getItems().map { it.description })
    }

    @Test
    fun theLocationIsTypedInSearchedForOrTakenFromTheDevice() {
        Locale.setDefault(Locale.UK)
        val application = RuntimeEnvironment.getApplication()
        // The place search needs a network with internet, so it is set up before the launcher
        // starts.
        online()
        val (controller, component) = LauncherProcess.start()
        val home = controller.get()
        givePro(component)
        val weather = component.weather
        val okay = home.getString(R.string.button_okay)

        // Setup, a fixed location chosen by hand: an entry that is no place stores nothing.
        weather.showSetup()
        chooseManually(home)
        // 95 cannot be a latitude, which stays within ±90, so the sheet reports it as not found
        // and nothing is stored.
        enter(home, "95 10")
        assertNotNull(findText(sheet(home), home.getString(R.string.weather_location_not_found)))
        assertNull(weather.getStoredLocation())
        clickInDialog(home, okay)
        enter(home, "51.5 -0.12")
        // The parsed coordinates are shown back in the sheet, and the OK below stores them.
        assertNotNull(findText(sheet(home), "51°50'N 00°12'W"))
        clickInDialog(home, okay)
        // Coordinates are stored as floats, so the assertions compare with 51.5f and -0.12f.
        assertEquals(51.5f, weather.getStoredLocation()!!.latitude)
        assertEquals(-0.12f, weather.getStoredLocation()!!.longitude)
        // Storing a fixed location starts a fetch on its own, with no refresh called.
        settle { server.requests.isNotEmpty() }
        assertEquals(listOf("GET /api/weather2?lat=51.5&long=-0.12&lang=en"), server.requests)

        // A place name goes through the geocoder; the place picked is stored, and named.
        shadowOf(weather.geocoder).setFromLocation(listOf(Address(Locale.UK).apply {
            latitude = 59.91
            longitude = 10.75
            setAddressLine(0, "Oslo, Norway")
        }))
        // The shadow geocoder now has one address to return. Reopening the location dialog and
        // pressing Change brings back the chooser.
        weather.showLocationDialog()
        clickInDialog(home, home.getString(R.string.button_change))
        chooseManually(home)
        // The typed name goes to the geocoder, and tapping the address line picks that place.
        enter(home, "Oslo")
        clickInDialog(home, "Oslo, Norway")
        assertEquals(59.91f, weather.getStoredLocation()!!.latitude)
        weather.showLocationDialog()
        // Once picked, the stored place is shown by its address line.
        assertNotNull(findText(sheet(home), "Oslo, Norway"))

        // Fixed location, OK: the device's fix.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fine-location permission and a fresh GPS fix at 48.85, 2.35 give the device path a
        // location to report.
        shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.85
                longitude = 2.35
                time = System.currentTimeMillis()
            })
        // Change, the fixed-location option, and two OKs switch the location over to the device's
        // fix.
        clickInDialog(home, home.getString(R.string.button_change))
        clickInDialog(home, home.getString(R.string.weather_location_fixed))
        clickInDialog(home, okay)
        clickInDialog(home, okay)
        // The fix arrives asynchronously, so the test waits until the stored latitude matches it.
        settle { weather.getStoredLocation()?.latitude == 48.85f }
        assertEquals(48.85f, weather.getStoredLocation()!!.latitude)
        assertEquals(2.35f, weather.getStoredLocation()!!.longitude)
    }

    @Test
    fun afterAnAppWasOpenedSettingsChangeTheLocationAndTheNewPlacesWeatherShows() {
        Locale.setDefault(Locale.UK)
        // Mail is installed so that the home list has an app to launch.
        SampleApps.install(RuntimeEnvironment.getApplication(), "Mail")
        online()
        server.weatherJson = weatherJson(17.4f, """{"id":800,"description":"clear sky","icon":"01d"}""", 18.2f, 16.0f)
        val (controller, component) = LauncherProcess.start()
        val home = controller.get()
        givePro(component)
        component.preferences.edit { putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true) }
        store(component.weather, 51.5, -0.12)
        settle { headerText(home, R.id.weather_temperature) == "17°" }

        // Mail is launched from home, and home comes back.
        // (A row may show the app's package name until its label has loaded.)
        val mail = if (LauncherProcess.shownText(LauncherProcess.homeList(home), "Mail") != null) "Mail" else "com.example.mail"
        LauncherProcess.click(home, mail)
        // The click must start Mail's activity, which Robolectric records without running it.
        assertEquals(SampleApps.componentOf("Mail"), shadowOf(home).nextStartedActivity.component)
        // Home goes through pause, stop, restart and resume, as it does when the user comes back
        // from another app.
        controller.pause().stop().restart().resume()
        settle()

        // Home's weather prompt still opens the location chooser.
        clickPromptButton(home, home.getString(R.string.weather_enable_prompt))
        // After that round trip, the prompt must still open the location chooser. The chooser is
        // then closed without a choice.
        assertNotNull(findText(sheet(home), home.getString(R.string.weather_location_fixed)))
        component.dialogManager.dismissCurrent(false)

        // Settings → Weather location → Change: a place searched for is stored and fetched.
        val settings = LauncherProcess.openSettings(controller).get()
        // Settings open over the same home controller, so the header read below is the one home
        // shows behind settings. The geocoder is given one address for the search.
        shadowOf(component.weather.geocoder).setFromLocation(listOf(Address(Locale.UK).apply {
            latitude = 59.91
            longitude = 10.75
            setAddressLine(0, "Oslo, Norway")
        }))
        // The server's next answer is snow, so a header showing "-4°" proves the fetch for the new
        // place happened.
        server.weatherJson = weatherJson(-3.6f, """{"id":601,"description":"snow","icon":"13d"}""", -2.2f, -5.0f)
        LauncherProcess.click(settings, settings.getString(R.string.dialog_weather_location_title))
        clickInDialog(settings, settings.getString(R.string.button_change))
        chooseManually(settings)
        enter(settings, "Oslo")
        clickInDialog(settings, "Oslo, Norway")
        assertEquals(59.91f, component.weather.getStoredLocation()!!.latitude)
        settle { headerText(home, R.id.weather_temperature) == "-4°" }
        // The latest request must carry the new place's coordinates.
        assertEquals("GET /api/weather2?lat=59.91&long=10.75&lang=en", server.requests.last())
        assertEquals("-4°", headerText(home, R.id.weather_temperature))
    }

    @Test
    fun withoutProWeatherStaysOffAndNoRequestIsSent() {
        // No pro is given in this test.
        val (home, component) = LauncherProcess.start()
        val weather = component.weather
        // Setup turns weather on and asks where for.
        weather.showSetup()
        // Even without pro, setup still shows its dialog, and a location can still be stored.
        LauncherProcess.settle()
        assertNotNull(home.get().dialog)
        store(weather, 51.5, -0.12)
        assertNotNull(weather.getStoredLocation())

        assertFalse(component.purchaseHelper.getPurchaseStatus().isPro)
        // Without pro, weather counts as off and no location prompt is wanted, even with a
        // location stored.
        assertFalse(weather.isWeatherEnabled())
        assertFalse(weather.shouldPromptForLocation())
        // Coming to the front is when the weather is fetched.
        home.pause().resume()
        // Resuming and an explicit refresh are the two points where a fetch could start. Neither
        // may reach the server, and no weather is saved.
        weather.provider.refresh()
        LauncherProcess.settle()
        assertTrue(server.requests.toString(), server.requests.isEmpty())
        assertNull(weather.provider.savedWeather())
    }

    @Test
    fun unitsAreMetricExceptInUsLiberiaAndMyanmarUnlessTheUserChose() {
        // In the US locale units are imperial. The first sample condition is 28 °C, which is 28 ×
        // 9/5 + 32 = 82.4, shown as "82°".
        Locale.setDefault(Locale.US)
        val component = LauncherProcess.start().second
        val weather = component.weather
        assertFalse(weather.usesMetricUnits())
        // The first sample is 28 °C.
        assertEquals("82°", weather.getWeatherConditions().first().temperatureText)

        Locale.setDefault(Locale.UK)
        // Changing the default locale is enough, with no choice stored yet: the same instance
        // answers differently without a restart.
        assertTrue(weather.usesMetricUnits())
        assertEquals("28°", weather.getWeatherConditions().first().temperatureText)

        // A stored choice overrides the locale, so false means imperial even in the UK.
        component.preferences.edit { putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", false) }
        assertFalse(weather.usesMetricUnits())
    }

    @Test
    fun aStaleFixedLocationIsClearedAndADynamicOneKept() {
        val weather = LauncherProcess.start().second.weather
        // A fresh launcher has no stored location.
        assertNull(weather.getStoredLocation())

        store(weather, 51.5, -0.12)
        val stored = weather.getStoredLocation()!!
        assertEquals(51.5f, stored.latitude)
        assertEquals(-0.12f, stored.longitude)

        // With the location marked dynamic, clearStaleLocation keeps it. Marked fixed, the same
        // call clears it.
        weather.setLocationDynamic(true)
        weather.clearStaleLocation()
        assertNotNull(weather.getStoredLocation())

        weather.setLocationDynamic(false)
        weather.clearStaleLocation()
        assertNull(weather.getStoredLocation())
    }

    @Test
    fun conditionsMapToIconsAndPrecipitationInOverlapOrder() {
        // The test fixes the icon and precipitation chosen for each code: 511 gets the snow icon
        // and counts as snow, and 771 is windy with no precipitation.
        val freezingRain = WeatherCondition(511, "freezing rain", "13d")
        assertEquals(R.drawable.ic_weather_snow, WeatherManager.getWeatherIcon(freezingRain))
        assertEquals(WeatherPrecipitation.SNOW, WeatherManager.getPrecipitationType(freezingRain))
        val squalls = WeatherCondition(771, "squalls", "50d")
        assertEquals(R.drawable.ic_weather_windy, WeatherManager.getWeatherIcon(squalls))
        assertEquals(WeatherPrecipitation.NONE, WeatherManager.getPrecipitationType(squalls))
        // 611 gets the sleet icon. For 803, the "n" icon code "04n" selects the night variant of
        // broken clouds.
        assertEquals(R.drawable.ic_weather_sleet, WeatherManager.getWeatherIcon(WeatherCondition(611, "sleet", "13d")))
        assertEquals(R.drawable.ic_weather_broken_clouds_night, WeatherManager.getWeatherIcon(WeatherCondition(803, "broken clouds", "04n")))
        // 0.25 shows as "30%" while 0.24 gives null, so the cut-off lies between the two.
        assertEquals("30%", WeatherManager.formatPrecipitation(0.25f))
        assertNull(WeatherManager.formatPrecipitation(0.24f))
        // -2.5 gives "-2°", so a half is rounded upward.
        assertEquals("-2°", WeatherManager.formatTemperature(-2.5f))
    }

    /** The device has a network with internet, as the place search needs. */
    private fun online() {
        // Adds the internet capability to the capabilities of the active network.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    /** Stores a location as the device's location fix does. */
    private fun store(weather: WeatherManager, latitude: Double, longitude: Double) = runBlocking {
        // runBlocking returns only once setLocation has finished, so the location is stored by the
        // time store returns.
        weather.setLocation(Location("test").apply {
            this.latitude = latitude
            this.longitude = longitude
        })
    }

    /**
     * The paid state, given here: billing reports a lifetime purchase, and its record holds a
     * licence JWT that has not expired (the token the weather service is asked with).
     */
    private fun givePro(component: LauncherImpl) {
        // The same token ties the billing purchase to the stored purchase record.
        val token = "test-purchase-token"
        val now = System.currentTimeMillis()
        val json = """{"orderId":"GPA.0000-0000","packageName":"dralalio.launcher","productId":"6.iap.pro.lifetime",""" +
                """"purchaseTime":$now,"purchaseState":0,"purchaseToken":"$token","acknowledged":true}"""
        // Billing reports this lifetime purchase to queries for in-app purchases.
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, listOf(Purchase(json, "signature")))
        // Each JWT part is URL-safe base64 without padding.
        fun part(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())
        // The payload is issued now and expires 3650 days later, that is 3650 × 86400 =
        // 315,360,000 seconds after iat, all counted in seconds since the epoch.
        val jwt = part("""{"alg":"none"}""") + "." + part("""{"iat":${now / 1000},"exp":${now / 1000 + 3650 * 86400L}}""") + ".c2ln"
        // The database write runs on the IO dispatcher and blocks until it is done.
        runBlocking(Dispatchers.IO) {
            component.database.purchaseDao.insertAll(listOf(PurchaseEntity(token, "6.iap.pro.lifetime", now, "GPA.0000-0000", jwt, 3)))
        }
        // Pro status updates asynchronously after the purchase is in place, so the test waits for
        // it.
        settle { component.purchaseHelper.getPurchaseStatus().isPro }
        assertTrue(component.purchaseHelper.getPurchaseStatus().isPro)
    }

    /** The weather service's answer: [temperature] now under [condition], and the two hours ahead. */
    private fun weatherJson(temperature: Float, condition: String, nextHour: Float, hourAfter: Float): String {
        // Times are in whole seconds. The hourly points sit one and two hours after the current
        // one, at dt + 3600 and dt + 7200.
        val dt = System.currentTimeMillis() / 1000
        fun point(time: Long, temp: Float) = """{"dt":$time,"temp":$temp,"feels_like":$temp,"weather":[$condition]}"""
        return """{"timestamp":$dt,"provider":"stand-in","forecast":{"current":${point(dt, temperature)},""" +
                """"hourly":[${point(dt + 3600, nextHour)},${point(dt + 7200, hourAfter)}]}}"""
    }

    /** Picks the unit labelled [label] in the units dialog, as the settings' Units row opens it. */
    private fun chooseUnits(home: HomeActivity, weather: WeatherManager, label: Int) {
        // Opens the units dialog directly through WeatherManager.
        weather.showUnitsDialog()
        clickInDialog(home, home.getString(label))
    }

    /** In the location chooser shown: a fixed location, chosen by hand. */
    private fun chooseManually(home: BaseActivity) {
        clickInDialog(home, home.getString(R.string.weather_location_fixed))
        clickInDialog(home, home.getString(R.string.weather_location_fixed_choose_manually))
    }

    /** Types [text] into the location entry shown and confirms it. */
    private fun enter(home: BaseActivity, text: String) {
        // The input field appears only after the chooser has switched screens, so the test waits
        // for it.
        settle { sheet(home)?.findViewById<EditText>(R.id.location_input) != null }
        sheet(home)!!.findViewById<EditText>(R.id.location_input).setText(text)
        clickInDialog(home, home.getString(R.string.button_okay))
    }

    /** The home list's first row, the header, laid out. */
    private fun header(home: HomeActivity): View {
        // The view holder at position 0 must be bound, and !! fails the test when it is not.
        return LauncherProcess.homeList(home).findViewHolderForAdapterPosition(0)!!.itemView
    }

    /** The text the header shows in view [id]; null while that view is hidden. */
    private fun headerText(home: HomeActivity, id: Int): String? =
        header(home).findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /** Taps the button of the home screen's prompt whose title is [title]. */
    private fun clickPromptButton(home: HomeActivity, title: String) {
        // Called for its effect through LauncherProcess.homeList; its result is not used.
        header(home)
        // Finds the prompt by its title, climbs to its list row, then clicks the first Button in
        // that row, depth-first.
        var row: View = findText(home.findViewById(R.id.recycler_view), title) ?: throw AssertionError("no prompt '$title'")
        while (row.parent !is RecyclerView) row = row.parent as View
        (findView(row) { it is Button } as Button).performClick()
        settle()
    }

    /** The sheet of the dialog shown now. */
    private fun sheet(home: BaseActivity): View? = (home.dialog as? SheetDialog<*>)?.sheetView

    /** Clicks what the dialog shown now shows as [text]: a button, or the row of an option. */
    private fun clickInDialog(home: BaseActivity, text: String) {
        // Waits for the text to appear, then climbs to the nearest clickable ancestor, because the
        // text view of an option may not take clicks itself. The text is still missing after the
        // wait only if it never appears.
        settle { findText(sheet(home), text) != null }
        var view = findText(sheet(home), text) ?: throw AssertionError("no '$text' in the dialog")
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        settle()
    }

    private fun findText(root: View?, text: String): View? =
        findView(root) { it is TextView && it.visibility == View.VISIBLE && it.text.toString() == text }

    /**
     * Depth-first, parent before children, returning the first match. A null root gives null, so a
     * missing sheet counts as nothing found.
     */
    private fun findView(root: View?, test: (View) -> Boolean): View? {
        if (root == null) return null
        if (test(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findView(root.getChildAt(i), test)?.let { return it }
        return null
    }

    /** Lets the background work and the main looper (with its clock) run, on until [done] holds. */
    private fun settle(done: () -> Boolean = { true }) = LauncherProcess.idle(10, done)

    /** The device's calendar in these tests: the events in [events], whatever range is asked. */
    class FakeCalendar : ContentProvider() {
        override fun onCreate() = true

        // Ignores the uri, selection and arguments: every query returns all events sorted by start
        // time. Each row holds an id, the title, the begin time, an end one HOUR later, and 0.
        // MatrixCursor needs as many values per row as the projection has columns, so the caller's
        // projection must name five columns in this order.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor =
            MatrixCursor(projection).apply {
                events.sortedBy { it.second }.forEachIndexed { i, (title, begin) ->
                    addRow(arrayOf<Any>(i.toLong(), title, begin, begin + HOUR, 0))
                }
            }

        override fun getType(uri: Uri): String? = null

        // Writes are ignored: insert returns null, and delete and update report zero rows.
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Lives in the companion, so tests can fill it before the provider exists and change
             * it while home queries it. tearDown empties it.
             */
            val events = ArrayList<Pair<String, Long>>()
        }
    }

    private companion object {
        /**
         * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
         */
        const val HOUR = 60 * 60 * 1000L
    }
}
