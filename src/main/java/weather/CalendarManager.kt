/*
 * Reads the home-screen calendar settings from the launcher preferences and queries upcoming event
 * instances from the calendar provider. queryUpcomingEvents first checks the setting and the
 * READ_CALENDAR permission, then filters by the chosen calendar ids. onCalendarPermissionDenied
 * turns the setting off, so later queries return empty without reaching the provider.
 */
package weather

import android.Manifest
import android.content.ContentUris
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.text.format.DateFormat
import android.text.format.DateUtils
import dralalio.launcher.core.LauncherComponent
import java.util.Date

/**
 * The calendar events shown on the home screen: whether they are on, which calendars they come
 * from, and the reading of the upcoming events from the calendar provider.
 */
class CalendarManager(val host: LauncherComponent) {

    /**
     * begin and end are the instance's times as the provider reports them, in epoch milliseconds.
     * allDay is true when the provider's flag is non-zero.
     */
    class Event(val id: Long, val title: String, val begin: Long, val end: Long, val allDay: Boolean)

    /**
     * Events stay off until the preference has been set to true.
     */
    val isEnabled: Boolean
        get() = host.preferences.getBoolean(KEY_EVENTS_ENABLED, false)

    /** The calendars to show; empty means all of them. */
    val calendarIds: Set<Long>
        get() = host.preferences.getStringSet(KEY_CALENDAR_IDS, null)
            ?.mapNotNull { it.toLongOrNull() }?.toSet() ?: emptySet()

    /** The time now, as the home header's clock shows it. */
    val clockText: CharSequence
        get() = DateFormat.getTimeFormat(host.context).format(Date())

    /** Today's weekday and date, as the home header shows them. */
    val dateText: CharSequence
        get() = DateUtils.formatDateTime(
            host.context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE
        )

    fun hasPermission(): Boolean =
        host.context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

    /** Without the permission the events are turned off, so they are not asked for again. */
    fun onCalendarPermissionDenied() {
        // apply writes the preference asynchronously, but isEnabled reads false at once from the
        // in-memory preferences.
        host.preferences.edit().putBoolean(KEY_EVENTS_ENABLED, false).apply()
    }

    /**
     * The events of the chosen calendars that overlap the next [rangeMillis] from [now], earliest
     * first. Empty when events are off or the permission is missing.
     */
    fun queryUpcomingEvents(now: Long, rangeMillis: Long): List<Event> {
        // Both checks come first, so no query is made when events are off or the permission is
        // missing.
        if (!isEnabled || !hasPermission()) return emptyList()
        // Instances URIs take the window's start and end as path segments. The provider then
        // returns every instance that overlaps the window, including each occurrence of a
        // repeating event.
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
            ContentUris.appendId(it, now)
            ContentUris.appendId(it, now + rangeMillis)
        }.build()
        val ids = calendarIds
        // One placeholder per id keeps the ids out of the SQL text. For ids {3, 7} the selection
        // is calendar_id IN (?,?) with args "3" and "7".
        val selection = if (ids.isEmpty()) null
        else "${CalendarContract.Instances.CALENDAR_ID} IN (${ids.joinToString(",") { "?" }})"
        val args = if (ids.isEmpty()) null else ids.map { it.toString() }.toTypedArray()
        val events = ArrayList<Event>()
        // A null cursor leaves the list empty. use closes the cursor whether reading ends normally
        // or throws.
        host.context.contentResolver.query(
            uri,
            arrayOf(
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY
            ),
            selection, args, "${CalendarContract.Instances.BEGIN} ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are read by position, matching the projection order above. A null title
                // becomes an empty string.
                events.add(
                    Event(
                        cursor.getLong(0), cursor.getString(1) ?: "", cursor.getLong(2),
                        cursor.getLong(3), cursor.getInt(4) != 0
                    )
                )
            }
        }
        return events
    }

    companion object {
        /**
         * These keys name the stored settings, so renaming them leaves values saved under the old
         * keys unread.
         */
        private const val KEY_EVENTS_ENABLED = "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED"
        private const val KEY_CALENDAR_IDS = "dralalio.launcher.key.CALENDAR_IDS"
    }
}
