/*
 * Binds the header through EventTextLambda.bindHeader, the same code that fills the events
 * dialog's preview, passing the current weather and events switches. It then points the weather
 * icon and the temperature at the hourly forecast.
 */
package weather

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import weather.HsiAdapter.HsiViewHolder

/**
 * The header at the top of the home screen: the clock and the date, the weather while weather is
 * on and the next calendar event while events are on. It is bound as the events dialog's preview
 * is; a tap on the weather opens the hourly forecast.
 */
class HomeHeaderHsi(owner: LauncherImpl) : ListItemBase(owner, POSITION) {

    override fun bindContent(holder: HsiViewHolder) {
        val view = holder.itemView
        val weather = owner.weather
        EventTextLambda.bindHeader(view, owner.calendar, weather.isWeatherEnabled(), owner.calendar.isEnabled)
        // Listeners are set again on every bind, so a recycled view points at the current weather
        // object.
        val openForecast = View.OnClickListener { weather.showHourlyForecast() }
        view.findViewById<View>(R.id.weather_icon).setOnClickListener(openForecast)
        view.findViewById<View>(R.id.weather_temperature).setOnClickListener(openForecast)
    }

    /** The header's row: the layout of the events dialog's preview, inset as the app rows are. */
    class Holder(launcher: LauncherImpl, listener: HsiListener, parent: ViewGroup) : HsiViewHolder(
        launcher, listener,
        LayoutInflater.from(parent.context).inflate(R.layout.dialog_content_home_events, parent, false).apply {
            /**
             * 16 dp is converted to pixels for the side padding only; the layout's own top and
             * bottom padding are kept.
             */
            val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
            setPadding(padding, paddingTop, padding, paddingBottom)
        }
    )

    /**
     * POSITION equals the adapter's TYPE_HOME_HEADER, so rows of this item get a Holder.
     */
    companion object {
        /** The adapter's header row. */
        const val POSITION = 3
    }
}
