/*
 * Holds one weather reading for display, and turns its icon resource into a drawable on demand.
 */
package weather

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

/**
 * The weather as the home screen shows it: the temperature text in the chosen unit and the icon of
 * the condition, received at [timestamp] (milliseconds; 0 for the samples).
 */
class WeatherData(
    val timestamp: Long,
    val temperatureText: String?,
    @DrawableRes val icon: Int
) {
    /**
     * The drawable is loaded anew on each call and styled by the given context's theme.
     */
    fun getIcon(context: Context): Drawable? = context.getDrawable(icon)
}
