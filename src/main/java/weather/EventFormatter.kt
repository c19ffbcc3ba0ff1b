/*
 * Looks up the first upcoming event once, in the constructor, and keeps it. title and formatTime
 * both read that cached event, so a formatter shows the same event until a new one is built.
 */
package weather

import android.content.Context
import android.text.format.DateUtils
import dralalio.launcher.R

/**
 * The text of the next calendar event for the home screen: its [title], and with [formatTime]
 * when it happens. Reads the events of the next [range] milliseconds once, when built.
 */
class EventFormatter(private val context: Context, calendar: CalendarManager, range: Long) {

    private val event: CalendarManager.Event? = System.currentTimeMillis().let { now ->
        // The range is cut so that its end stays a valid time.
        calendar.queryUpcomingEvents(now, minOf(range, Long.MAX_VALUE - now)).firstOrNull()
    }

    /** The event's title; a note that there is none when no event is coming. */
    val title: CharSequence = event?.title ?: context.getText(R.string.home_events_none)

    /**
     * When the event happens, seen from [now]: "all day", "now" while it runs, else the time left
     * until it starts. Empty when there is no event.
     */
    fun formatTime(now: Long): CharSequence {
        val event = event ?: return ""
        // All-day events are checked first, so one that has started still reads as all day; a
        // start still ahead gives a relative span at minute resolution.
        val time = when {
            event.allDay -> context.getText(R.string.home_events_all_day)
            event.begin <= now -> context.getText(R.string.home_events_now)
            else -> DateUtils.getRelativeTimeSpanString(event.begin, now, DateUtils.MINUTE_IN_MILLIS)
        }
        // Whichever case was chosen is inserted into the home_events_time format string.
        return context.getString(R.string.home_events_time, time)
    }
}
