/*
 * Holds four colors built from one wallpaper color and caches them in SharedPreferences. load
 * reads the stored primary color first; with none it returns fixed grey resource colors, and if
 * any of the other three are missing it rebuilds them with createForColor, writes them back
 * through writeTo and returns the rebuilt set. createForColor takes the text colors from
 * ColorPalette and picks whichever of two background resources contrasts more with the color.
 * Color.TRANSPARENT (0) is the "not set" marker throughout, so a stored value of 0 counts as
 * absent.
 */
package weather

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import androidx.core.graphics.ColorUtils
import dralalio.launcher.R

/**
 * Colors derived from the wallpaper: the primary color, the title and body text
 * colors, and a background color.
 */
class WallpaperColors private constructor(
        val primaryColor: Int,
        val primaryTitleTextColor: Int,
        val primaryBodyTextColor: Int,
        val primaryBackgroundColor: Int) {
    /**
     * Writes the primary, title text and body text colors to the shared preference editor.
     */
    fun writeTo(editor: SharedPreferences.Editor) {
        // Only puts values on the editor, so the caller must apply or commit it, as load does.
        editor.putInt("dralalio.launcher.key.WALLPAPER_PRIMARY_COLOR", primaryColor)
                .putInt("dralalio.launcher.key.WALLPAPER_PRIMARY_TITLE_TEXT_COLOR", primaryTitleTextColor)
                .putInt("dralalio.launcher.key.WALLPAPER_PRIMARY_BODY_TEXT_COLOR", primaryBodyTextColor)
    }

    /**
     * @return true if the primary, title text and body text colors are all set.
     */
    fun isValid(): Boolean {
        // Only an exact 0 fails; the background color is not checked.
        return primaryColor != Color.TRANSPARENT &&
                primaryTitleTextColor != Color.TRANSPARENT &&
                primaryBodyTextColor != Color.TRANSPARENT
    }

    override fun toString(): String {
        return ("CP(1=$primaryColor, 2=$primaryTitleTextColor, 3=$primaryBodyTextColor, 4=$primaryBackgroundColor)")
    }

    companion object {
        fun load(context: Context, preferences: SharedPreferences): WallpaperColors {
            val primaryColor = preferences.getInt("dralalio.launcher.key.WALLPAPER_PRIMARY_COLOR", Color.TRANSPARENT)
            // Without a primary color nothing else is read, and the defaults are returned without
            // writing anything to preferences.
            if (primaryColor == Color.TRANSPARENT) return createDefault(context)

            val primaryTitleTextColor = preferences.getInt("dralalio.launcher.key.WALLPAPER_PRIMARY_TITLE_TEXT_COLOR", Color.TRANSPARENT)
            val primaryBodyTextColor = preferences.getInt("dralalio.launcher.key.WALLPAPER_PRIMARY_BODY_TEXT_COLOR", Color.TRANSPARENT)
            val primaryBackgroundColor = preferences.getInt("dralalio.launcher.key.WALLPAPER_COLOR_PRIMARY_BACKGROUND", Color.TRANSPARENT)

            // missing some colors, derive them from the primary color
            if (primaryTitleTextColor == Color.TRANSPARENT
                    || primaryBodyTextColor == Color.TRANSPARENT
                    || primaryBackgroundColor == Color.TRANSPARENT) {
                // A null result means ColorPalette produced an unset text color, so the defaults
                // are returned and nothing is stored.
                val reloaded = createForColor(context, primaryColor)
                        ?: // failed loading
                        return createDefault(context)
                // store the derived colors.
                val editor = preferences.edit()
                reloaded.writeTo(editor)
                // apply persists asynchronously, so the returned colors are usable before the
                // write finishes.
                editor.apply()
                return reloaded
            }
            return WallpaperColors(
                    primaryColor,
                    primaryTitleTextColor, primaryBodyTextColor,
                    primaryBackgroundColor)
        }

        private fun createDefault(context: Context): WallpaperColors {
            return WallpaperColors(
                    ContextResources.getColor(context, R.color.grey_100),
                    ContextResources.getColor(context, R.color.grey_600),
                    ContextResources.getColor(context, R.color.grey_900),
                    ContextResources.getColor(context, R.color.background_dark))
        }

        /**
         * Compares the color against the light and dark background resources and returns the one
         * with the higher contrast ratio.
         */
        private fun pickReadableBackground(context: Context, color: Int): Int {
            val lightColor = ContextResources.getColor(context, R.color.background_light)
            val darkColor = ContextResources.getColor(context, R.color.background_dark)
            val lightContrastRatio = ColorUtils.calculateContrast(color, lightColor)
            val darkContrastRatio = ColorUtils.calculateContrast(color, darkColor)

            // A strict comparison sends ties to the dark color; for a near-white input the dark
            // background wins because its ratio is larger.
            return if(lightContrastRatio > darkContrastRatio) lightColor else darkColor
        }

        fun createForColor(context: Context, color: Int):
                WallpaperColors? {
            // compute the colors for the wallpaper
            val colorPalette = ColorPalette(color)
            val colors = WallpaperColors(color,
                colorPalette.titleTextColor,
                colorPalette.bodyTextColor,
                pickReadableBackground(context, color))
            // The background always comes from a resource, so only the ColorPalette text colors
            // can make this check fail, and the failure is reported before returning null.
            if (!colors.isValid()) {
                reportError(IllegalStateException("colors invalid: $colors"))
                return null
            }

            return colors
        }
    }
}
