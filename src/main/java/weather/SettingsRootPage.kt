/*
 * Defines the root settings page, whose init builds the rows in display order. Each row opens a
 * dialog or picker, toggles a stored preference, or starts another screen. The weather location
 * row carries a summary that is rebuilt whenever a weather location key changes. Preference
 * changes made outside the page are pushed back into the matching rows, and buildItem roots a new
 * backstack at this page.
 */
package weather

import android.content.Intent
import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.purchase.PurchaseFeature
import dralalio.launcher.shortcut.ShortcutPreviewScreen
import dralalio.launcher.stream.StreamActivity
import dralalio.launcher.widget.WidgetPickerScreen
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

/**
 * The root page of the settings screen: its [rows], and the pages below it are its [children].
 */
class SettingsRootPage(launcher: LauncherImpl) : SettingsItem(launcher, "settings") {

    override val title: String = context.getString(R.string.settings_title)

    /** Shows where the weather is for; opens the location chooser. */
    private val weatherLocation = actionRow("weather_location", R.string.dialog_weather_location_title) {
        host.weather.showLocationDialog()
    }.apply { summary = host.weather.buildLocationSummary() }

    init {
        // Rows appear on the page in the order they are added here.
        rows += actionRow("icon_pack", R.string.pref_icon_pack) { host.iconPackManager.showIconPackPicker() }
        rows += actionRow("icon_shape", R.string.icon_shape) { host.iconLoader.showShapeDialog(host) }
        rows += actionRow("font", R.string.pref_font) { host.fontManager.openFontPicker(it.context as DialogHost) }
        rows += actionRow("add_shortcut", R.string.pref_add_shortcut) {
            // Activities open over home are closed before the preview screen is shown; the widget
            // row at the end does the same.
            closeHostActivities()
            host.launcherScreen.show(ShortcutPreviewScreen(host))
        }
        rows += switchRow("dralalio.launcher.key.WEATHER_ENABLED", R.string.pref_weather).also {
            // The weather, lock screen and status bar switches each go through
            // onCheckedChangeRequirePro with their own title.
            onCheckedChangeRequirePro(it, R.string.pref_weather)
        }
        // Kept as a field so onSharedPreferenceChanged can refresh it. Its summary is computed
        // once at construction and rebuilt only there.
        rows += weatherLocation
        rows += actionRow("weather_units", R.string.weather_units_title) { host.weather.showUnitsDialog() }
        rows += actionRow("calendar_events", R.string.pref_calendar_home_events) {
            EnableHomeEventsDialog(host.calendar).show()
        }
        rows += switchRow("dralalio.launcher.key.HOME_SEARCH", R.string.pref_search_gesture)
        rows += TwoStatePreference("sesame_integration").apply {
            title = context.getString(R.string.pref_sesame_integration)
            // The state is Sesame's own, not a stored preference.
            persistent = false
            // The initial state is read from the manager once, when the page is built.
            checked = host.sesameManager.isIntegrationEnabled
            // The manager also receives the preference, and its result decides whether the switch
            // takes the new state.
            onCheckedChange { pref, _, checked -> host.sesameManager.setIntegrationEnabled(checked, pref) }
        }
        rows += switchRow("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", R.string.pref_lock_screen_gesture).also {
            onCheckedChangeRequirePro(it, R.string.pref_lock_screen_gesture)
        }
        rows += switchRow("dralalio.launcher.key.HIDE_STATUS_BAR", R.string.pref_hide_status_bar).also {
            onCheckedChangeRequirePro(it, R.string.pref_hide_status_bar)
        }
        rows += switchRow("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME", R.string.pref_hide_scrollbar).apply {
            // Returning true always accepts the change, after the scrollbar controller has been
            // told.
            onCheckedChange { _, _, checked ->
                host.scrollbarController.onHideInHomeChanged(checked)
                true
            }
        }
        rows += actionRow("pro", R.string.purchase_pro_title) {
            host.purchaseHelper.openPurchaseScreen(it, PurchaseFeature.SETTINGS)
        }
        rows += actionRow("stream", R.string.pref_stream) {
            it.context.startActivity(Intent(it.context, StreamActivity::class.java))
        }
        rows += actionRow("favorites", R.string.pref_select_favorites) { FavoritesTile(host, null).showSelection() }
        // The title comes from the widget host and is the same resource as the widget preview
        // list's title row.
        rows += actionRow("widget", host.widgetHost.getCustomWidgetTitleRes()) {
            closeHostActivities()
            host.launcherScreen.show(WidgetPickerScreen(host))
        }
    }

    /** A value changed elsewhere, e.g. in a dialog opened from a row: the rows show it. */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // A null key matches no row and fails the prefix test below, so nothing changes.
        rows.filter { it.key == key }.forEach { it.attach(prefs) }
        if (key?.startsWith("dralalio.launcher.key.WEATHER_LOCATION") == true) {
            weatherLocation.summary = host.weather.buildLocationSummary()
            // requestRebind has the bound view show the new summary, through the rebindListener
            // that SettingsPage sets.
            weatherLocation.requestRebind()
        }
    }

    /**
     * Each call gives a new backstack rooted at this page; popping at that root returns false,
     * which closes the screen.
     */
    override fun buildItem(holder: Backstack.Owner): Backstack = Backstack(holder, this)
}
