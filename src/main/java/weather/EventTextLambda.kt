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

internal class EventTextLambda(private val dialog: EnableHomeEventsDialog) : BinaryAction {
    override fun invoke(handle: DialogHandle, view: View) {
        val clock = view.findViewById<TextView>(R.id.clock)
        val date = view.findViewById<TextView>(R.id.date)
        val weatherIcon = view.findViewById<ImageView>(R.id.weather_icon)
        val weatherText = view.findViewById<TextView>(R.id.weather_temperature)
        val eventText = view.findViewById<TextView>(R.id.event_text_primary)

        val weatherInfo = handle.launcher.weatherService.currentWeather.toWeatherInfo()
        val eventProvider = dialog.calendarManager.host.eventProvider
        clock.text = eventProvider.clockText
        clock.typeface = handle.launcher.themeFonts.clockFont.typeface
        date.text = eventProvider.dateText
        // A null or empty temperature hides the field with GONE, so it takes no layout space.
        weatherInfo.temperatureText?.takeIf { it.isNotEmpty() }?.let {
            weatherText.visibility = View.VISIBLE
            weatherText.text = it
        } ?: run {
            weatherText.visibility = View.GONE
        }
        weatherIcon.findViewById<AppCompatImageView>(IconIds.ICON)
            .setImageDrawable(weatherInfo.getIcon(view.context))
        val calendarIds = dialog.calendarManager.calendarIds
        // Needs at least one calendar id, since an empty list throws here; only the first id feeds
        // the formatter.
        val eventFormatter = EventFormatter(handle.context, eventProvider, calendarIds[0].toEventSource(), Long.MAX_VALUE)
        val text = StringBuilder()
        text.append(eventFormatter.title)
        // The time is formatted against the current clock and appended right after the title with
        // no separator.
        text.append(eventFormatter.formatTime(System.currentTimeMillis()))

        // Shown invisible first, then faded in after a short delay
        eventText.apply {
            visibility = View.VISIBLE
            alpha = 0F
            this.text = text.toString()
        }

        // This runs in the dialog's scope, so the 800 ms wait and fade are skipped if that scope
        // is cancelled first.
        handle.scope.launch {
            delay(800)
            ActivityOptionsHelper.fadeIn(eventText)
        }
    }
}
