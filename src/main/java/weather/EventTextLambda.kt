package weather

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.text.format.DateFormat
import android.text.format.DateUtils
import androidx.appcompat.widget.AppCompatImageView
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHandle
import dralalio.launcher.util.ActivityOptionsHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Date

internal class EventTextLambda(private val dialog: EnableHomeEventsDialog) : (DialogHandle, View) -> Unit {
    override fun invoke(handle: DialogHandle, view: View) {
        val clock = view.findViewById<TextView>(R.id.clock)
        val date = view.findViewById<TextView>(R.id.date)
        val weatherIcon = view.findViewById<ImageView>(R.id.weather_icon)
        val weatherText = view.findViewById<TextView>(R.id.weather_temperature)
        val eventText = view.findViewById<TextView>(R.id.event_text_primary)

        val weatherInfo = dialog.calendarManager.host.weather.provider.savedWeather()
        val eventProvider = dialog.calendarManager
        clock.text = DateFormat.getTimeFormat(view.context).format(Date())
        clock.typeface = eventProvider.host.textManager.fontSet.getDisplayTypeface()
        date.text = DateUtils.formatDateTime(view.context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE)
        // A null or empty temperature hides the field with GONE, so it takes no layout space.
        weatherInfo?.temperatureText?.takeIf { it.isNotEmpty() }?.let {
            weatherText.visibility = View.VISIBLE
            weatherText.text = it
        } ?: run {
            weatherText.visibility = View.GONE
        }
        weatherIcon.findViewById<AppCompatImageView>(R.id.weather_icon)
            .setImageDrawable(weatherInfo?.getIcon(view.context))
        // The formatter reads the next event of the chosen calendars (all of them when none is
        // chosen).
        val eventFormatter = EventFormatter(handle.context, eventProvider, Long.MAX_VALUE)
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
