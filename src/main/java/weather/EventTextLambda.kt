package weather

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHandle
import dralalio.launcher.util.ActivityOptionsHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class EventTextLambda(private val dialog: EnableHomeEventsDialog) : (DialogHandle, View) -> Unit {
    override fun invoke(handle: DialogHandle, view: View) {
        // The preview shows what the home header would: the weather held now and the next event.
        val host = dialog.calendarManager.host
        val eventText = bindHeader(view, dialog.calendarManager, host.weather.isWeatherEnabled(), showEvents = true)

        // Shown invisible first, then faded in after a short delay
        eventText.apply {
            alpha = 0F
        }

        // This runs in the dialog's scope, so the 800 ms wait and fade are skipped if that scope
        // is cancelled first.
        handle.scope.launch {
            delay(800)
            ActivityOptionsHelper.fadeIn(eventText)
        }
    }

    companion object {
        /**
         * Fills the home header [view] (R.layout.dialog_content_home_events): the clock and date,
         * the weather held now when [showWeather], and the next event when [showEvents]. The home
         * screen's header row and the events dialog's preview share it. Returns the event text.
         */
        fun bindHeader(view: View, eventProvider: CalendarManager, showWeather: Boolean, showEvents: Boolean): TextView {
            val clock = view.findViewById<TextView>(R.id.clock)
            val date = view.findViewById<TextView>(R.id.date)
            val weatherIcon = view.findViewById<ImageView>(R.id.weather_icon)
            val weatherText = view.findViewById<TextView>(R.id.weather_temperature)
            val eventText = view.findViewById<TextView>(R.id.event_text_primary)

            val weatherInfo = eventProvider.host.weather.provider.savedWeather()?.takeIf { showWeather }
            clock.text = eventProvider.clockText
            clock.typeface = eventProvider.host.fontManager.fontSet.getDisplayTypeface()
            date.text = eventProvider.dateText
            // A null or empty temperature hides the field with GONE, so it takes no layout space.
            weatherInfo?.temperatureText?.takeIf { it.isNotEmpty() }?.let {
                weatherText.visibility = View.VISIBLE
                weatherText.text = it
            } ?: run {
                weatherText.visibility = View.GONE
            }
            weatherIcon.visibility = if (weatherInfo != null) View.VISIBLE else View.GONE
            weatherIcon.findViewById<AppCompatImageView>(R.id.weather_icon)
                .setImageDrawable(weatherInfo?.getIcon(view.context))
            if (!showEvents) {
                eventText.visibility = View.GONE
                return eventText
            }
            // The formatter reads the next event of the chosen calendars (all of them when none is
            // chosen).
            val eventFormatter = EventFormatter(view.context, eventProvider, Long.MAX_VALUE)
            val text = StringBuilder()
            text.append(eventFormatter.title)
            // The time is formatted against the current clock and appended right after the title with
            // no separator.
            text.append(eventFormatter.formatTime(System.currentTimeMillis()))

            eventText.apply {
                visibility = View.VISIBLE
                alpha = 1F
                this.text = text.toString()
            }
            return eventText
        }
    }
}
