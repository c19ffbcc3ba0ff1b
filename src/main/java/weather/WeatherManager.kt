/*
 * Manages the launcher's weather feature: the location, unit and language settings kept in shared
 * preferences, the dialogs that let the user set them, and the mapping of weather condition codes
 * to icons and text. Location setup starts at showSetup or showLocationDialog and goes through the
 * chooser dialog. From there it takes either the automatic path (permission, settings check, a
 * fix, reverse geocoding) or the manual path (typed coordinates or a place search), and both paths
 * end in storeLocation, which writes the preferences and makes the provider refresh at once.
 * Dialogs reach the current activity through WeakReferences and run their suspend work in that
 * activity's coroutine scope. The result of the location-settings prompt comes back through
 * ActivityResults, which registers with the activity observer when the manager is built.
 */
package weather

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.format.DateFormat
import android.view.View
import android.widget.EditText
import androidx.core.content.edit
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.WeatherCondition
import dralalio.launcher.backend.model.common.Temperatures
import dralalio.launcher.backend.model.common.WeatherForecast
import dralalio.launcher.backend.model.common.celsiusToFahrenheit
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.DialogHandle
import dralalio.launcher.dialog.ItemDialogModel
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.ActivityOptionsHelper
import dralalio.launcher.util.AppLauncher
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.LocationHelper
import dralalio.launcher.util.SwitchCaseException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnSuccessListener
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.absoluteValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import dralalio.launcher.widget.ActivityObserver
import shared.applyLaunchFlags
import shared.boundsOnScreen

/**
 * Construction runs in declaration order: activityEvents registers with the activity observer,
 * provider is built with this manager, and the init block sets the temperature unit. geocoder is
 * assigned only after all of these, so code that runs during construction must not use it.
 */
class WeatherManager(private val deps: CoreComponent) {

    /** Hands the activity results of the launcher's activities to the listeners added here. */
    private val activityEvents = ActivityResults()

    /** Fetches and keeps the weather at the stored location. */
    val provider = WeatherProvider(this, deps)

    init {
        // The forecast points convert their temperatures to the unit chosen here.
        Temperatures.metric = usesMetricUnits()
    }

    /**
     * Defaults to imperial only for the countries US, LR and MM; anywhere else, including a locale
     * with no country, gives metric. A stored USE_METRIC_UNITS choice overrides this default in
     * usesMetricUnits.
     */
    private val isMetricByDefault: Boolean
        get() = Locale.getDefault().country !in listOf("US", "LR", "MM")

    /**
     * Builds sample rows, each with a fixed Celsius temperature, a condition and timestamp 0;
     * temperatures are converted when imperial units are chosen. For example, -2.0 with metric
     * units becomes "-2°". getWeatherIcon handles every code listed here, so no row throws; a code
     * outside its branches would make this method throw.
     */
    fun getWeatherConditions(): List<WeatherData> {
        val metric = usesMetricUnits()
        return listOf(
            28.0f to WeatherCondition(800, "clear sky", "01d"),
            12.0f to WeatherCondition(501, "moderate rain", "10d"),
            12.0f to WeatherCondition(771, "squalls", "50d"),
            22.0f to WeatherCondition(800, "clear sky", "01n"),
            26.0f to WeatherCondition(802, "few clouds", "03d"),
            -2.0f to WeatherCondition(601, "snow", "13d"),
            17.0f to WeatherCondition(301, "drizzle", "09d"),
            10.0f to WeatherCondition(801, "few clouds", "02n"),
            32.0f to WeatherCondition(211, "thunderstorm", "11n"),
            18.0f to WeatherCondition(803, "overcast clouds", "04dn"),
            0.0f to WeatherCondition(611, "sleet", "13d"),
            3.0f to WeatherCondition(741, "fog", "50d"),
            16.0f to WeatherCondition(522, "heavy intensity shower rain", "09d")
        ).map { (temp, condition) ->
            val temperature: Float =
                if (metric) temp else celsiusToFahrenheit(temp)

            WeatherData(0L, formatTemperature(temperature), getWeatherIcon(condition))
        }
    }

    /** Shows the location the weather is for, with a way to the location chooser. */
    fun showLocationDialog() {
        // Change only starts the chooser when the dialog's context is a BaseActivity; any other
        // context makes the tap start nothing.
        deps.dialogManager.requestDialog {
            setTitleRes(R.string.dialog_weather_location_title)
            setMessage(buildLocationSummary(), true)
            setButtonsRes(R.string.button_change) { handle, _ ->
                (handle.context as? BaseActivity)?.let { activity ->
                    activity.launch { openLocationChooserCoroutine(WeakReference(activity)) }
                }
            }
            setCancelButton()
        }
    }

    /**
     * Shown once the permission is granted, and OK asks for the current fix. setLocation returns
     * Unit, so the elvis branch runs only when no fix comes, and the error dialog then offers a
     * retry. Nothing runs when the activity is already gone.
     */
    private fun promptLocationPermission(
        reference: WeakReference<BaseActivity>,
        showErrorOnFailure: Boolean
    ) {
        deps.dialogManager.requestDialog {
            setTitleRes(R.string.dialog_weather_location_title)
            setMessageRes(R.string.weather_location_notice, true)
            setButtonsRes(R.string.button_okay) { _, _ ->
                reference.get()?.launch {
                    requestCurrentLocation(reference, showErrorOnFailure)?.let { setLocation(it) }
                        ?: displayLocationErrorDialog(reference)
                }
            }
            setCancelButton()
        }
    }

    /**
     * Picks the text in this order: the stored name, then the stored coordinates formatted, then
     * the "none" string. For example, no name with coordinates 51.5, -0.12 gives "51°50'N
     * 00°12'W". When the location is marked dynamic, the automatic label and the name are joined
     * through the concatenation_dot format.
     */
    fun buildLocationSummary(): String {
        val context = deps.context
        val preferences = deps.preferences
        val locationName = preferences.getString(
            "dralalio.launcher.key.WEATHER_LOCATION_NAME", null
        ) ?: getStoredLocation()?.formatCoordinatesText()

        return when {
            locationName == null -> {
                context.getString(R.string.pref_weather_location_summary_none)
            }
            !deps.preferences.getBoolean(
                "dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false
            ) -> locationName

            else -> {
                deps.context.getString(
                    R.string.concatenation_dot,
                    context.getText(R.string.weather_location_automatic),
                    locationName
                )
            }
        }
    }

    /**
     * Asks for fine location in the activity's scope. A grant leads to the prompt dialog and a
     * permanent refusal leads to the rationale; any other result ends here with no dialog.
     * showErrorOnFailure is only passed through to the later location request.
     */
    private fun checkLocationPermissionAndOpenRequestLocationDialog(
        reference: WeakReference<BaseActivity>,
        showErrorOnFailure: Boolean
    ) {
        val activity = reference.get() ?: return
        activity.launch {
            when (deps.navigator.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                PermissionResult.GRANTED ->
                    promptLocationPermission(reference, showErrorOnFailure)
                PermissionResult.DENIED_FOREVER ->
                    showRationale(
                        deps,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        R.string.dialog_permission_required_location_weather
                    )
                else -> Unit
            }
        }
    }

    /**
     * Blocking lookup of the first address at the point, so callers run it on Dispatchers.IO. It
     * returns null when no geocoder is present, when nothing is found, or on any exception;
     * callers then fall back to coordinates or to no name.
     */
    private fun reverseGeocodeInternal(latitude: Double, longitude: Double): Address? {
        Geocoder.isPresent()
        if (!Geocoder.isPresent()) return null

        return try {
            val results = geocoder.getFromLocation(latitude, longitude, 1)
            results?.firstOrNull()
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Rejects any letter first, which also turns away exponents, NaN and Infinity. The input then
     * needs a space to split on.
     */
    private fun parseCoordinatesInternal(input: String): GeoPoint? {
        if (input.any { it.isLetter() }) return null

        if (!input.contains(" ")) return null

        // The input must be two numbers separated by a single space. For example, "51.5 -0.12"
        // gives GeoPoint(51.5, -0.12). A double space yields an empty part, toFloat throws on
        // it, and the result is null.
        val values = try {
            input.split(" ").map { it.toFloat() }
        } catch (ex: NumberFormatException) {
            return null
        }
        // Three numbers, for example "1 2 3", parse but are refused here.
        if (values.size != 2) return null
        // Latitude beyond ±90 or longitude beyond ±180 is refused, so "91 0" gives null while "-90
        // 180" is kept.
        if (values[0].absoluteValue > 90) return null
        if (values[1].absoluteValue > 180) return null
        return GeoPoint(values[0], values[1])
    }

    private fun getContext(): Context = deps.context
    private fun getPreferences(): SharedPreferences = deps.preferences

    /** The geocoder of the place search and of the place names of coordinates. */
    val geocoder = Geocoder(getContext(), Locale.getDefault())

    /**
     * Prints each absolute value with two integer and two fraction digits, with the degree sign in
     * place of the decimal separator, then an apostrophe and the hemisphere; zero counts as N or
     * E. For example, (51.5, -0.12) gives "51°50'N 00°12'W", where the two digits after the sign
     * are hundredths of a degree.
     */
    private fun GeoPoint.formatCoordinatesText(): String {
        val latitudeHemisphere: String = if (latitude >= 0) "N" else "S"
        val longitudeHemisphere: String = if (longitude >= 0) "E" else "W"
        val formatter = DecimalFormat("00.00")
        val symbols = formatter.decimalFormatSymbols
        symbols.decimalSeparator = '°'
        formatter.decimalFormatSymbols = symbols
        return formatter.format(latitude.absoluteValue) + "\'" + latitudeHemisphere + " " +
                formatter.format(longitude.absoluteValue) + "\'" + longitudeHemisphere
    }

    /**
     * Writes the name, the coordinates and the current time in one edit; apply updates the
     * in-memory values at once and writes to disk in the background. A null name removes the name
     * key, so buildLocationSummary falls back to the coordinates.
     */
    private fun storeLocation(latitude: Float, longitude: Float, name: String?) {
        getPreferences().edit().apply {
            putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", name)
            putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", latitude)
            putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", longitude)
            putLong("dralalio.launcher.key.WEATHER_LOCATION_TIMESTAMP", System.currentTimeMillis())
            apply()
        }
        // The weather is fetched now for the new place, not at the next hourly refresh.
        provider.nextUpdate = 0
        provider.refresh()
    }

    /**
     * Narrows the doubles from the geocoder or the fix to the Float precision the preferences
     * store.
     */
    private fun saveLocation(
        latitude: Double,
        longitude: Double,
        name: String?
    ) {
        storeLocation(latitude.toFloat(), longitude.toFloat(), name)
    }

    /** No fix came: says so, with a way to try again. */
    private fun displayLocationErrorDialog(reference: WeakReference<BaseActivity>) {
        deps.dialogManager.requestDialog {
            setTitleRes(R.string.dialog_weather_location_title)
            setMessageRes(R.string.pref_weather_location_summary_none, true)
            // Retry goes back through the permission check with showErrorOnFailure true, so the
            // settings prompt can appear again.
            setButtonsRes(R.string.button_retry) { _, _ ->
                checkLocationPermissionAndOpenRequestLocationDialog(reference, true)
            }
            setCancelButton()
        }
    }

    /** "Choose manually": a place name or the coordinates are typed in, and OK looks them up. */
    private fun displayLocationRequiredDialog(reference: WeakReference<BaseActivity>) {
        deps.dialogManager.requestDialog {
            setTitleRes(R.string.weather_location_fixed_choose_manually)
            setMessageRes(R.string.weather_location_enter, true)
            setContent(R.layout.dialog_content_location_input)
            // The text is read from the content view when OK is tapped, so the final entry is what
            // gets searched.
            setButtonsRes(R.string.button_okay) { handle, _ ->
                searchLocation(reference, handle.sheetView.findViewById<EditText>(R.id.location_input).text.toString())
            }
            setCancelButton()
        }
    }

    /**
     * Two numbers are taken as latitude and longitude and confirmed with the name of the place
     * there (or the coordinates); any other text is looked up as a place name, and the places
     * found are offered. Nothing is stored when the entry gives no location.
     */
    private fun searchLocation(reference: WeakReference<BaseActivity>, input: String) {
        val query = input.trim()
        reference.get()?.launch {
            // Coordinates are tried first, so "51.5 -0.12" never reaches the place search and
            // needs no network. An empty entry is caught before the network check.
            val location = parseCoordinatesInternal(query)
            when {
                location != null -> {
                    // Reverse geocoding blocks, so it runs on the IO dispatcher. A null address
                    // still reaches the confirmation, which then shows the coordinates.
                    val address = withContext(Dispatchers.IO) {
                        reverseGeocodeInternal(location.latitude.toDouble(), location.longitude.toDouble())
                    }
                    confirmLocationDialog(reference, address, location)
                }
                query.isEmpty() -> displayLocationNotFoundDialog(reference)
                !deps.socketSession.isOnline -> displayNoNetworkDialog()
                else -> {
                    // A failed search gives null and is handled the same as no match.
                    val addresses = queryAddresses(query)
                    if (addresses.isNullOrEmpty()) displayLocationNotFoundDialog(reference)
                    else offerAddresses(addresses)
                }
            }
        }
    }

    /** The entry gave no location: says how to enter one, and OK goes back to the entry. */
    private fun displayLocationNotFoundDialog(reference: WeakReference<BaseActivity>) {
        deps.dialogManager.requestDialog {
            setTitleRes(R.string.weather_location_fixed_choose_manually)
            setMessageRes(R.string.weather_location_not_found, true)
            setButtonsRes(R.string.button_okay) { _, _ -> displayLocationRequiredDialog(reference) }
            setCancelButton()
        }
    }

    /** The places found for a search; the one picked is stored. */
    private fun offerAddresses(addresses: List<Address>) {
        // Each option's id is its index in addresses, so the pick maps straight back to the list;
        // only the first picked id is used.
        deps.dialogManager.showDialog(ItemDialogModel<Int>(deps) {
            setTitleRes(R.string.dialog_weather_location_title)
            addresses.forEachIndexed { i, address ->
                addOption(i, title = address.getAddressLine(0), indicator = ItemDialogModel.Indicator.NO_INDICATOR)
            }
            setDismissOnAction { picked -> picked.firstOrNull()?.let { applyAddressLocation(addresses[it]) } }
        })
    }

    /** The place search needs the network, and there is none. */
    private fun displayNoNetworkDialog() {
        deps.dialogManager.requestDialog {
            setTitleRes(R.string.dialog_weather_location_title)
            setMessageRes(R.string.weather_location_no_network, true)
            setButtonsRes(R.string.button_okay)
        }
    }

    /**
     * When offline it only shows the no-network dialog. Otherwise, for an activity that is still
     * present and not finishing, it gets a fix with the settings prompt allowed and stores it; a
     * missing fix is dropped without a dialog.
     */
    private fun fetchWeatherFor(reference: WeakReference<BaseActivity>) {
        if (!deps.socketSession.isOnline) {
            // no network connection
            displayNoNetworkDialog()
            return
        }
        reference.get()?.takeIf { !it.isFinishing }?.let {
            reference.get()?.launch {
                requestCurrentLocation(reference)?.let { location -> setLocation(location) }
            }
        }
    }

    /**
     * Calls fetchWeatherFor with the activity the observer hands over, but only when that activity
     * is a BaseActivity.
     */
    private fun watchLocationPermission() {
        deps.activityObserver.withActivity { reference ->
            (reference.get() as? BaseActivity)?.let { fetchWeatherFor(WeakReference(it)) }
        }
    }

    /**
     * Shows the address's first line, or the formatted coordinates when reverse geocoding found
     * nothing. On OK, an address is stored with its own coordinates and name rather than the typed
     * ones. Without an address, the typed coordinates are stored with their formatted text as the
     * name.
     */
    private fun confirmLocationDialog(
        reference: WeakReference<BaseActivity>,
        address: Address?,
        location: GeoPoint
    ) {
        deps.dialogManager.requestDialog {
            setTitleRes(R.string.dialog_weather_location_title)
            setMessage(address?.getAddressLine(0) ?: location.formatCoordinatesText(), true)
            setButtonsRes(R.string.button_okay) { _, _ ->
                if (address != null) {
                    applyAddressLocation(address)
                } else {
                    saveLocation(
                        location.latitude.toDouble(),
                        location.longitude.toDouble(),
                        location.formatCoordinatesText()
                    )
                }
            }
            setCancelButton()
        }
    }

    private fun applyAddressLocation(address: Address) {
        saveLocation(address.latitude, address.longitude, address.getAddressLine(0))
    }

    /**
     * Keeps only matches that have both coordinates and a non-empty first line, because that line
     * becomes the option title and the stored name. Any exception, including the listener's
     * IOException, is printed and gives null.
     */
    private suspend fun queryAddresses(query: String): List<Address>? {
        return try {
            findAddresses(query)
                .filter { it.hasLatitude() && it.hasLongitude() && !it.getAddressLine(0).isNullOrEmpty() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The geocoder's matches for [query], at most three. From API 33 the lookup answers through a
     * listener; before, it blocks, so it runs on the IO dispatcher.
     */
    private suspend fun findAddresses(query: String): List<Address> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Resumes exactly once, either with the listener's list or with an IOException that
            // carries the error message.
            suspendCancellableCoroutine { continuation ->
                geocoder.getFromLocationName(query, 3, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) = continuation.resume(addresses)

                    override fun onError(errorMessage: String?) =
                        continuation.resumeWithException(IOException(errorMessage))
                })
            }
        } else {
            withContext(Dispatchers.IO) {
                @Suppress("DEPRECATION")
                geocoder.getFromLocationName(query, 3) ?: emptyList()
            }
        }

    /**
     * Null until a language is set or detected through getLanguage.
     */
    fun getStoredLanguage(): String? =
        getPreferences().getString("dralalio.launcher.key.WEATHER_LANGUAGE", null)

    /**
     * Walks the system locales in priority order; a single locale is used when FeatureFlags turns
     * the locale list off. It returns the first supported code that matches either the bare
     * language or the language plus the lowercase country, for example "pt" or "pt_br" for a pt-BR
     * locale. With no match it falls back to "en".
     */
    private fun detectLanguage(): String {
        val config = getContext().resources.configuration
        val systemLocales =
            if (FeatureFlags.useLocaleList) List(config.locales.size()) { config.locales[it] } else listOf(config.locale)
        systemLocales.forEach { locale ->
            val code = WeatherApi.supportedLanguages().firstOrNull { code ->
                code == locale.language || code == "${locale.language}_${locale.country.lowercase()}"
            }
            if (code != null) return code
        }
        return "en"
    }

    private fun hasStoredLocation(): Boolean = getStoredLocation() != null

    /**
     * Both keys default to -1, the value clearLocation writes, so a cleared or never-set location
     * reads as null. Either coordinate being -1 is enough for that.
     */
    fun getStoredLocation(): GeoPoint? {
        val preferences = deps.preferences
        val latitude = preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", -1.0f)
        val longitude = preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", -1.0f)
        if (latitude == -1.0f || longitude == -1.0f) return null
        return GeoPoint(latitude, longitude)
    }

    /**
     * Needs both the stored switch and a pro purchase status; if either is missing, weather is
     * off.
     */
    fun isWeatherEnabled(): Boolean {
        return getPreferences().getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false) &&
                deps.purchaseHelper.getPurchaseStatus().isPro
    }

    /**
     * The stored choice wins, and without one the locale default applies; the preference is read
     * fresh on every call.
     */
    fun usesMetricUnits(): Boolean {
        return getPreferences().getBoolean(
            "dralalio.launcher.key.USE_METRIC_UNITS",
            isMetricByDefault
        )
    }

    fun setLanguage(language: String) {
        getPreferences().edit {
            putString("dralalio.launcher.key.WEATHER_LANGUAGE", language)
        }
    }

    /**
     * Set by chooseLocationAction before any location is known; buildLocationSummary and
     * clearStaleLocation read it.
     */
    fun setLocationDynamic(dynamic: Boolean) {
        getPreferences().edit {
            putBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", dynamic)
        }
    }

    fun isLocationDynamic(): Boolean {
        return getPreferences().getBoolean(
            "dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC",
            false
        )
    }

    /**
     * Writes the -1 markers and a null name, so getStoredLocation returns null and the name key is
     * removed. Like any storeLocation call, it also stamps the time, resets nextUpdate and
     * refreshes the provider.
     */
    fun clearLocation() {
        storeLocation(-1.0f, -1.0f, null)
    }

    /**
     * Returns 0 when no location was ever stored.
     */
    fun getLocationTimestamp(): Long {
        return getPreferences().getLong("dralalio.launcher.key.WEATHER_LOCATION_TIMESTAMP", 0)
    }

    /**
     * Clears only a fixed location and keeps a dynamic one. When no location is stored, nothing is
     * written and no refresh is triggered.
     */
    fun clearStaleLocation() {
        if (getStoredLocation() != null && !isLocationDynamic()) {
            clearLocation()
        }
    }

    /**
     * True when weather is on but no location is stored yet.
     */
    fun shouldPromptForLocation(): Boolean {
        return isWeatherEnabled() && !hasStoredLocation()
    }

    /**
     * The detected code is saved on first use, so later locale changes have no effect until
     * clearLanguage removes the stored value.
     */
    fun getLanguage(): String {
        return getStoredLanguage() ?: detectLanguage().also { setLanguage(it) }
    }

    fun clearLanguage() {
        getPreferences().edit {
            remove("dralalio.launcher.key.WEATHER_LANGUAGE")
        }
    }

    /**
     * The name is the first address line at the point, or null when reverse geocoding fails; the
     * location is stored either way.
     */
    private suspend fun applyLocation(latitude: Double, longitude: Double) {
        val locationName = withContext(Dispatchers.IO) {
            reverseGeocodeInternal(latitude, longitude)?.getAddressLine(0)
        }
        saveLocation(latitude, longitude, locationName)
    }

    /**
     * Entry point for a fix from any source; it suspends while the reverse geocoding runs.
     */
    suspend fun setLocation(location: Location) {
        applyLocation(
            latitude = location.latitude,
            longitude = location.longitude,
        )
    }

    /**
     * Returns the current fix or null. With Play services it checks the location settings first;
     * if they are satisfied, it asks for a fresh fix and then for the last known one. If they are
     * not and the error can be resolved, it shows the resolution once. When the user accepts, it
     * calls itself with showErrorOnFailure false, so a second prompt cannot follow.
     */
    private suspend fun requestCurrentLocation(
        reference: WeakReference<BaseActivity>,
        showErrorOnFailure: Boolean = true
    ): Location? {
        val activity = reference.get() ?: return null
        // Without Play services the fused provider never answers; the device's own providers do.
        if (!withContext(Dispatchers.IO) { AppLauncher.isGooglePlayAvailable(activity) }) {
            return lastDeviceLocation(activity)
        }
        val client = LocationServices.getFusedLocationProviderClient(activity) ?: return null
        val settingsRequest = LocationSettingsRequest.Builder().apply {
            addLocationRequest(LocationHelper.createLocationRequest())
        }

        // null when the location settings are satisfied
        val settingsError: Exception? = suspendCoroutine { continuation ->
            val currentActivity = reference.get()
            if (currentActivity == null) {
                // A gone activity is passed on as an error that cannot be resolved, so the code
                // below returns null.
                continuation.resume(NullPointerException())
            } else {
                LocationServices.getSettingsClient(currentActivity)
                    .checkLocationSettings(settingsRequest.build())
                    .addOnSuccessListener { continuation.resume(null) }
                    .addOnFailureListener(currentActivity) { continuation.resume(it) }
            }
        }

        // If the settings are satisfied but neither call gives a fix, control falls to the next
        // check, where a null error is not resolvable and null is returned.
        if (settingsError == null) {
            LocationHelper.requestLocation(client, LocationHelper.createLocationRequest())?.let { return it }
            LocationHelper.getLastLocation(client)?.let { return it }
        }
        if (settingsError !is ResolvableApiException || !showErrorOnFailure) return null

        // let the user turn on location, then try once more without prompting again
        val resolved = suspendCancellableCoroutine<Boolean> { continuation ->
            val currentActivity = reference.get()
            if (currentActivity == null) {
                continuation.resume(false)
            } else {
                // An object rather than a lambda, so that this refers to the listener and it can
                // remove itself. Results with other request codes are ignored, and the listener
                // keeps waiting.
                val listener = object : (Int, Int) -> Unit {
                    override fun invoke(requestCode: Int, resultCode: Int) {
                        if (requestCode != REQUEST_CHECK_SETTINGS) return
                        activityEvents.removeActivityResultListener(this)
                        continuation.resume(resultCode == Activity.RESULT_OK)
                    }
                }
                activityEvents.addActivityResultListener(listener)
                // Cancelling the coroutine also removes the listener, so none is left registered.
                continuation.invokeOnCancellation { activityEvents.removeActivityResultListener(listener) }
                settingsError.startResolutionForResult(currentActivity, REQUEST_CHECK_SETTINGS)
            }
        }
        // Any result other than RESULT_OK, or a gone activity, ends with null.
        if (!resolved) return null
        return requestCurrentLocation(reference, false)
    }

    /** The newest fix that the device's own location providers hold; null when they hold none. */
    @SuppressLint("MissingPermission")
    private fun lastDeviceLocation(context: Context): Location? {
        // Only enabled providers are asked, and the fix with the latest time wins; for example, a
        // network fix newer than a GPS fix is chosen over it.
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    /** Turns weather on and lets the user choose the location it is for. */
    fun showSetup() {
        // Weather is switched on before any location is chosen, so shouldPromptForLocation stays
        // true until one is stored.
        getPreferences().edit { putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true) }
        // The chooser opens only when the observer's current activity is a BaseActivity.
        deps.activityObserver.withActivity { reference ->
            val activity = reference.get() as? BaseActivity ?: return@withActivity
            activity.launch { openLocationChooserCoroutine(WeakReference(activity)) }
        }
    }

    fun showUnitsDialog() {
        // The unit in use when the dialog opens is kept, so picking the same unit again writes
        // nothing.
        val metric = usesMetricUnits()
        deps.dialogManager.showDialog(
            ItemDialogModel<Boolean>(deps) {
                setTitleRes(R.string.weather_units_title)
                addOption(true, R.string.weather_units_metric, checked = metric)
                addOption(false, R.string.weather_units_imperial, checked = !metric)
                setDismissOnAction { selected ->
                val useMetric = selected.first()
                if (useMetric != metric) {
                    getPreferences().edit {
                        putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", useMetric)
                    }
                    // Temperatures.metric is updated before the provider is told, matching what
                    // the init block sets at start.
                    Temperatures.metric = useMetric
                    provider.onUnitsChanged()
                }
                }
            }
        )
    }

    /** Shows the hourly forecast of the weather held now; a tap on an hour opens the weather app. */
    fun showHourlyForecast() {
        // Nothing is shown when no forecast is held yet.
        val forecast = provider.forecast ?: return
        deps.dialogManager.requestDialog {
            setTitleRes(R.string.weather_hourly_title)
            setContent(R.layout.dialog_content_hourly_forecast) { _, view ->
                val list = view as RecyclerView
                list.layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
                // The adapter gets this manager and the rows built from the forecast captured when
                // the dialog was requested.
                list.adapter = HourlyForecastAdapter(view.context, this@WeatherManager).apply {
                    setItems(hourlyItems(view.context, forecast))
                }
            }
            setButtonsRes(R.string.button_okay)
        }
    }

    /** The hours of [forecast] as rows, with a divider where a new day begins. */
    private fun hourlyItems(context: Context, forecast: WeatherForecast): List<HourlyForecastAdapter.HourlyItem> {
        val timeFormat = DateFormat.getTimeFormat(context)
        val calendar = Calendar.getInstance()
        // lastDay starts at -1, so the first kept hour never gets a divider. Hours without a
        // condition, or with a code getWeatherIcon cannot map, are dropped and do not update
        // lastDay. Days come from DAY_OF_YEAR in the default time zone: hours on days 100, 100 and
        // 101 get a divider only on the third, and 365 followed by 1 also gets one.
        var lastDay = -1
        return forecast.hourly.mapNotNull { point ->
            val condition = point.condition ?: return@mapNotNull null
            val icon = try {
                getWeatherIcon(condition)
            } catch (e: SwitchCaseException) {
                return@mapNotNull null
            }
            calendar.timeInMillis = point.timestampMillis
            val day = calendar.get(Calendar.DAY_OF_YEAR)
            HourlyForecastAdapter.HourlyItem(
                point.timestampMillis, context, icon, timeFormat.format(Date(point.timestampMillis)),
                formatTemperature(Temperatures.convert(point.temperature)), point
            ).apply {
                showDivider = lastDay != -1 && day != lastDay
                lastDay = day
            }
        }
    }

    /**
     * Launches the launcher activity of the component named in the intent. It passes the view's
     * screen bounds as the source and uses the view's animation options when it gives any, or the
     * default bundle. It returns true only when startActivity did not throw; a missing app is
     * reported, any other failure is shown, and neither escapes.
     */
    fun openWeatherApp(view: View?): Boolean {
        val intent = Intent("android.intent.action.MAIN")
            .addCategory("android.intent.category.LAUNCHER")
            .setComponent(ComponentName("uk.co.openweather", "uk.co.openweather.MainActivity"))
        val context = getContext()
        var launched = false
        applyLaunchFlags(intent)
        intent.sourceBounds = view?.boundsOnScreen
        val options = ActivityOptionsHelper.fromView(view)
            ?: ActivityOptionsHelper.defaultBundle(context)
        try {
            context.startActivity(intent, options)
            launched = true
        } catch (ex: ActivityNotFoundException) {
            Logger.reportActivityNotFound(context)
        } catch (ex: Exception) {
            Logger.showException(context, ex)
        }
        return launched
    }

    /**
     * Play services are checked on the IO dispatcher, and without them only the fixed option is
     * offered. The disable button appears only while a location is stored, and it clears that
     * location. The chosen option's value, true for automatic, goes to chooseLocationAction.
     */
    private suspend fun openLocationChooserCoroutine(reference: WeakReference<BaseActivity>) {
        val areGooglePlayServicesAvailable = withContext(Dispatchers.IO) {
            AppLauncher.isGooglePlayAvailable(getContext())
        }
        val dialog = ItemDialogModel<Boolean>(deps, {
            setTitleRes(R.string.dialog_weather_location_title)
            setMessageRes(R.string.weather_location_notice)
            if (areGooglePlayServicesAvailable)
                addOption(true, R.string.weather_location_automatic)
            addOption(false, R.string.weather_location_fixed)
            if (getStoredLocation() != null)
                addButton(R.string.button_disable) { clearLocation() }
            setDismissOnAction { automatic ->
                chooseLocationAction(reference, automatic.first())
            }
        })
        deps.dialogManager.showDialog(dialog)
    }

    /**
     * The automatic choice follows the device's location; the fixed one takes it once, or lets
     * the user pick it by hand.
     */
    private fun chooseLocationAction(reference: WeakReference<BaseActivity>, automatic: Boolean) {
        // The dynamic flag is stored before any fix is taken, so it stays set even if the user
        // cancels later.
        setLocationDynamic(automatic)
        if (automatic) {
            checkLocationPermissionAndOpenRequestLocationDialog(reference, true)
        } else {
            deps.dialogManager.requestDialog { with(FixedLocationDialog(reference)) { configureFixedDialog() } }
        }
    }

    /**
     * Resumes the continuation with the settings response, which may be null; only success is
     * handled.
     */
    internal class LocationTaskListener(
        private val continuation: Continuation<LocationSettingsResponse?>
    ) : OnSuccessListener<LocationSettingsResponse?> {
        override fun onSuccess(result: LocationSettingsResponse?) {
            continuation.resume(result)
        }
    }

    /**
     * OK takes a fix once without the settings prompt, because showErrorOnFailure is false; the
     * negative button opens manual entry.
     */
    inner class FixedLocationDialog(private val reference: WeakReference<BaseActivity>) {
        fun ActionDialog.Builder.configureFixedDialog() {
            setTitleRes(R.string.weather_location_fixed)
            setMessageRes(R.string.weather_location_fixed_message)
            setButtonsRes(R.string.button_okay) { _, _ ->
                checkLocationPermissionAndOpenRequestLocationDialog(reference, false)
            }
            setNegativeButtonRes(R.string.weather_location_fixed_choose_manually) { _, _ ->
                displayLocationRequiredDialog(reference)
            }
        }
    }

    /**
     * Each read of applyFlagUpdate on a DialogHandle calls enableFlag(1024L) on the subscription
     * manager; the property itself is Unit.
     */
    inner class ForceLocationUpdateAction {
        val DialogHandle.applyFlagUpdate: Unit
            get() {
                deps.subscriptionManager.enableFlag(1024L)
            }

    }

    /**
     * The permission was refused for good: explains what it is for, with a way to the app's
     * settings where it can still be granted.
     */
    private fun showRationale(component: CoreComponent, permission: String, message: Int) {
        // Opens the app-details settings screen for this package; when no activity handles it, the
        // failure is reported instead of thrown.
        component.dialogManager.requestDialog {
            setTitleRes(R.string.dialog_permission_required_title)
            setMessageRes(message)
            setButtonsRes(R.string.dialog_permission_open_settings) { handle, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", component.context.packageName, null))
                applyLaunchFlags(intent)
                try {
                    handle.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Logger.reportActivityNotFound(handle.context)
                }
            }
            setCancelButton()
        }
    }

    /** The activity results of the launcher's activities, for listeners that wait for one. */
    private inner class ActivityResults : ActivityObserver.Observer {
        /**
         * Holds listeners that wait for a single result; requestCurrentLocation adds one while the
         * settings resolution is showing.
         */
        private val listeners = ArrayList<(Int, Int) -> Unit>()

        init {
            deps.activityObserver.observe(this)
        }

        fun addActivityResultListener(listener: (Int, Int) -> Unit) {
            listeners.add(listener)
        }

        fun removeActivityResultListener(listener: (Int, Int) -> Unit) {
            listeners.remove(listener)
        }

        override fun onPause() = Unit

        override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean) = false

        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            // Iterates over a copy because a listener removes itself while it is being called, and
            // removing from the list being iterated would throw ConcurrentModificationException.
            // Every listener sees every result and filters by request code itself, and false is
            // returned for all of them.
            for (listener in ArrayList(listeners)) {
                listener(requestCode, resultCode)
            }
            return false
        }
    }

    companion object {
        /**
         * Request code of the settings resolution; the activity-result listener ignores every
         * other code.
         */
        private const val REQUEST_CHECK_SETTINGS = 5403

        private val thunderstormRange = 200..299
        private val drizzleRange = 300..399
        private val rainRange = 500..599
        private val snowRange = 600..699
        private val atmosphereRange = 700..799
        private val cloudsRange = 801..809
        private val lightRainCodes = arrayOf(500, 520)
        private val moderateRainCodes = arrayOf(501, 521, 531)
        private val heavyRainCodes = arrayOf(502, 522)
        private val sleetRange = 611..622
        private val windyCodes = arrayOf(771, 781)
        private val cloudyCodes = arrayOf(802, 803)

        /**
         * Branch order decides overlapping codes. 511 lies in rainRange but maps to snow because
         * it is checked first; 771 and 781 lie in atmosphereRange but get the windy icon. For 800
         * to 803, the last character of the icon string picks day or night, so "04dn" ends in 'n'
         * and gives night broken clouds. 804 to 809 give cloudy. Any other code, or any other last
         * character, throws SwitchCaseException.
         */
        fun getWeatherIcon(weather: WeatherCondition): Int {
            val code = weather.id
            return when {
                code in thunderstormRange -> R.drawable.ic_weather_thunderstorm
                code in drizzleRange || code in lightRainCodes -> R.drawable.ic_weather_rain_light
                code in moderateRainCodes -> R.drawable.ic_weather_rain_moderate
                code in heavyRainCodes -> R.drawable.ic_weather_rain_heavy
                code == 511 -> R.drawable.ic_weather_snow
                code in rainRange -> R.drawable.ic_weather_rain_moderate
                code in sleetRange -> R.drawable.ic_weather_sleet
                code in snowRange -> R.drawable.ic_weather_snow
                code in windyCodes -> R.drawable.ic_weather_windy
                code in atmosphereRange -> R.drawable.ic_weather_fog
                code == 800 -> when (weather.icon.last()) {
                    'd' -> R.drawable.ic_weather_clear
                    'n' -> R.drawable.ic_weather_clear_night
                    else -> throw SwitchCaseException("Invalid icon type ${weather.icon}")
                }
                code == 801 -> when (weather.icon.last()) {
                    'd' -> R.drawable.ic_weather_few_clouds
                    'n' -> R.drawable.ic_weather_few_clouds_night
                    else -> throw SwitchCaseException("Invalid icon type ${weather.icon}")
                }
                code in cloudyCodes -> when (weather.icon.last()) {
                    'd' -> R.drawable.ic_weather_broken_clouds
                    'n' -> R.drawable.ic_weather_broken_clouds_night
                    else -> throw SwitchCaseException("Invalid icon type ${weather.icon}")
                }
                code in cloudsRange -> R.drawable.ic_weather_cloudy
                else -> throw SwitchCaseException("Unhandled weather ${weather.id} with icon ${weather.icon}")
            }
        }

        fun getWeatherTheme(context: Context): Int {
            return if (ThemeUtil.isDarkTheme(context)) R.style.weatherLight else R.style.weatherDark
        }

        /**
         * Follows the same code ranges as getWeatherIcon but without the day and night split. 511
         * is snow, 611 to 622 are rain and snow, and every atmosphere, clear or cloud code gives
         * none. Codes outside the listed ranges throw.
         */
        fun getPrecipitationType(weather: WeatherCondition): WeatherPrecipitation {
            val code = weather.id
            return when {
                code in thunderstormRange -> WeatherPrecipitation.RAIN_AND_THUNDER
                code in drizzleRange -> WeatherPrecipitation.RAIN
                code == 511 -> WeatherPrecipitation.SNOW
                code in rainRange -> WeatherPrecipitation.RAIN
                code in sleetRange -> WeatherPrecipitation.RAIN_AND_SNOW
                code in snowRange -> WeatherPrecipitation.SNOW
                code in atmosphereRange -> WeatherPrecipitation.NONE
                code == 800 -> WeatherPrecipitation.NONE
                code in cloudsRange -> WeatherPrecipitation.NONE
                else -> throw SwitchCaseException("Unhandled weather ${weather.id} with icon ${weather.icon}")
            }
        }

        /**
         * Reads the probability as a fraction and rounds it to tenths, then shows it as a multiple
         * of ten, so only 30 and above pass the check against 25. For example, 0.24 gives 20 and
         * null, while 0.25 rounds up to 30 and gives "30%".
         */
        fun formatPrecipitation(probability: Float): String? {
            val value = Math.round(probability * 10f) * 10

            return if (value >= 25) "$value%" else null
        }

        /**
         * Only rain is split by amount: up to 2.5 is light, up to 7.6 is moderate, and anything
         * above is heavy, so 5.0 gives moderate. The amount is ignored for the other types.
         */
        fun getPrecipitationIcon(type: WeatherPrecipitation, data: Float): Int {
            return when (type) {
                WeatherPrecipitation.NONE -> R.drawable.ic_weather_cloudy
                WeatherPrecipitation.RAIN -> when {
                    data <= 2.5f -> R.drawable.ic_weather_rain_light
                    data <= 7.6f -> R.drawable.ic_weather_rain_moderate
                    else -> R.drawable.ic_weather_rain_heavy
                }
                WeatherPrecipitation.RAIN_AND_SNOW -> R.drawable.ic_weather_sleet
                WeatherPrecipitation.SNOW -> R.drawable.ic_weather_snow
                WeatherPrecipitation.RAIN_AND_THUNDER -> R.drawable.ic_weather_thunderstorm
            }
        }

        /**
         * Above 2.4 gives rain, below about -0.2 gives snow, and anything in between gives both.
         * For example, 1.0 gives RAIN_AND_SNOW, and exactly 2.4 is not yet rain.
         */
        fun getSnowOrRainType(data: Float): WeatherPrecipitation {
            return when {
                data > 2.4f -> WeatherPrecipitation.RAIN
                data < -0.19999999f -> WeatherPrecipitation.SNOW
                else -> WeatherPrecipitation.RAIN_AND_SNOW
            }
        }

        /**
         * Rounds half up to a whole number and adds the degree sign with no unit letter, so 21.5
         * gives "22°" and -0.5 gives "0°".
         */
        fun formatTemperature(temperature: Float): String = "${Math.round(temperature)}°"
    }
}
