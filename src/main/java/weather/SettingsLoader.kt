/*
 * Keeps the wallpaper colors read from preferences, publishes them as LiveData and derives the
 * activity theme from them. The create factory registers the loader as a preference listener. Any
 * change to a key with the wallpaper prefix then reloads the colors and pushes them to observers.
 */
package weather

import android.content.SharedPreferences
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent

/**
 * The look that follows from the wallpaper: its colors, read from the preferences, and the theme
 * the activities use with them. Reloaded whenever the stored wallpaper colors change.
 */
class SettingsLoader private constructor(private val core: CoreComponent) :
    SharedPreferences.OnSharedPreferenceChangeListener {

    var wallpaperColors: WallpaperColors = WallpaperColors.load(core.context, core.preferences)
        private set

    private val colorsData = MutableLiveData(wallpaperColors)

    /**
     * [wallpaperColors], for the views that follow them.
     */
    val colors: LiveData<WallpaperColors>
        get() = colorsData

    /**
     * Dark text on a light wallpaper, light text otherwise.
     */
    val theme: Int
        get() = if (ColorUtils.calculateLuminance(wallpaperColors.primaryTitleTextColor) < 0.5) {
            // A luminance below 0.5 means dark title text: black (0.0) picks this theme, while
            // white (1.0) picks AppTheme.
            R.style.AppTheme_OnLightWallpaper
        } else {
            R.style.AppTheme
        }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // A null key, or any key without this prefix, leaves the colors as they are.
        if (key != null && key.startsWith("dralalio.launcher.key.WALLPAPER_")) {
            wallpaperColors = WallpaperColors.load(core.context, preferences)
            // LiveData.setValue must run on the main thread, which is where SharedPreferences
            // calls its listeners.
            colorsData.value = wallpaperColors
        }
    }

    companion object {
        /**
         * The constructor is private so that every loader gets registered. SharedPreferences holds
         * listeners only weakly, so the loader must stay referenced to keep reloading.
         */
        fun create(core: CoreComponent): SettingsLoader = SettingsLoader(core).also {
            core.preferences.registerOnSharedPreferenceChangeListener(it)
        }
    }
}
