package dralalio.launcher.notification

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.format.Time
import dralalio.launcher.R
import weather.startOfDay
import java.util.Calendar
import java.util.TimeZone

/**
 * Calculates labels describing the relative time delta between a reference time and a given
 * time.
 *
 * Note that this implementation is NOT thread safe. Either use it only from the main thread or
 * add an appropriate locking mechanism.
 *
 */
class RelativeTimeText(
    private val context: Context,

    /**
     * The reference time (the reference point for the time deltas).
     */
    private val referenceTime: Long,

    /**
     * Whether the label should say "Today" or "Tomorrow" instead of a number of hours, if the
     * delta is less than a day.
     */
    private val useDayLabels: Boolean = false,

    /**
     * Whether to display the clock time of `referenceTime` instead of a number of hours, if the
     * reference time lies ahead by less than a day.
     */
    private val showClockTime: Boolean = false
) {
    /** The time the next text update is due.  */
    private var nextUpdateTime = 0L

    /** The most recently computed label.  */
    private var cachedText: CharSequence = ""

    /** Division value for humanizing values at different scales.  */
    internal class TimeSplit (
        val whole: Int,
        val remainder: Long
    )

    /**
     * Splits `value` into whole multiples of `unit` and the remainder below one `unit`.
     *
     * @return the number of whole units and the remainder in milliseconds
     */
    private fun split(value: Long, unit: Long): TimeSplit {
        /**
         * Example: value 150000, unit 60000 gives division 2.5, so whole is 2 and remainder is
         * 30000 ms.
         */
        val division = value.toDouble() / unit
        val whole = division.toInt()
        return TimeSplit(whole, ((division - whole) * unit).toLong())
    }

    /**
     * Return text display of the time delta between the reference time and `date`, and
     * schedule the next update.
     *
     * @param date instance in time to compare with the reference time
     * @return label to show in the current view
     */
    private fun formatRelative(context: Context, date: Long): CharSequence {
        val res: CharSequence
        // The delta is kept non-negative so every branch formats a positive count. The direction
        // lives only in inFuture, which is true when date equals referenceTime.
        val deltaMs = Math.abs(date - referenceTime)
        val inFuture = date >= referenceTime

        // When day labels are on, this branch wins over the minute and hour branches for any delta
        // under a day.
        if (useDayLabels && deltaMs < DateUtils.DAY_IN_MILLIS) {

            // next update at the start of the following day
            val cal = Calendar.getInstance()
            cal.timeInMillis = date
            startOfDay(cal)
            // Calendar.add rolls over month and year ends, so the update time is always the day
            // after date.
            cal.add(Calendar.DAY_OF_YEAR, 1)
            nextUpdateTime = cal.timeInMillis

            // today or tomorrow
            if (isSameCalendarDay(date, referenceTime)) {
                res = context.getString(R.string.time_today)
            } else {
                if (!inFuture) {
                    res = context.getString(R.string.time_tomorrow)
                } else {
                    res = java.lang.String.format(context.resources.getQuantityString(R.plurals.duration_days_shortest, 1), 1)
                }
            }
        } else if (deltaMs < DateUtils.MINUTE_IN_MILLIS) {
            // less than a minute
            nextUpdateTime = date + if (inFuture) DateUtils.MINUTE_IN_MILLIS - deltaMs else deltaMs
            res = context.resources.getString(R.string.now_string_shortest)
        } else if (deltaMs < DateUtils.HOUR_IN_MILLIS) {
            // minutes
            val minutes = split(deltaMs, DateUtils.MINUTE_IN_MILLIS)
            // Example: a delta of 150000 ms shows 2 minutes, and the next update comes 30 s after
            // date.
            nextUpdateTime = date + if (inFuture) DateUtils.MINUTE_IN_MILLIS - minutes.remainder else minutes.remainder
            val template = if (inFuture)
                R.plurals.duration_minutes_shortest
            else
                R.plurals.duration_minutes_shortest_future
            res = java.lang.String.format(context.resources.getQuantityString(template, minutes.whole), minutes.whole)
        } else if (deltaMs < DateUtils.DAY_IN_MILLIS) {
            // hours
            val hours = split(deltaMs, DateUtils.HOUR_IN_MILLIS)
            nextUpdateTime = date + if (inFuture) DateUtils.HOUR_IN_MILLIS - hours.remainder else hours.remainder
            // nextUpdateTime is set before this early return, so the clock label is rescheduled
            // like the hour label.
            if (showClockTime && !inFuture) {
                // clock time
                return DateFormat.format(if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a", referenceTime)
            }
            // relative hours
            val template = if (inFuture)
                R.plurals.duration_hours_shortest
            else
                R.plurals.duration_hours_shortest_future
            res = java.lang.String.format(context.resources.getQuantityString(template, hours.whole), hours.whole)
        } else if (deltaMs < DateUtils.YEAR_IN_MILLIS) {
            // more than one day, counted in calendar days
            val tz = TimeZone.getDefault()
            // Days are counted by calendar date, not by 24-hour blocks. Example: 22:00 one day to
            // 04:00 two days later is 30 h but counts as 2 days.
            var days = Math.abs(julianDayDiff(tz, referenceTime, date))
            days = Math.max(days, 1) // make sure we don't show "0 days" or similar
            // Example: with days 1 and a delta of 1.25 days, the next update comes 6 h after date.
            nextUpdateTime = date + (DateUtils.DAY_IN_MILLIS * (deltaMs.toDouble() / DateUtils.DAY_IN_MILLIS - days)).toLong()
            if (days == 1 && !inFuture) {
                res = context.getString(R.string.time_tomorrow)
            } else {
                val template = if (inFuture)
                    R.plurals.duration_days_shortest
                else
                    R.plurals.duration_days_shortest_future
                res = java.lang.String.format(context.resources.getQuantityString(template, days), days)
            }
        } else {
            // Years use the fixed YEAR_IN_MILLIS length, not calendar years.
            val years = split(deltaMs, DateUtils.YEAR_IN_MILLIS)
            nextUpdateTime = date + if (inFuture) DateUtils.YEAR_IN_MILLIS - years.remainder else years.remainder
            val template = if (inFuture)
                R.plurals.duration_years_shortest
            else
                R.plurals.duration_years_shortest_future
            res = java.lang.String.format(context.resources.getQuantityString(template, years.whole), years.whole)
        }

        return res;
    }

    /**
     * @param date the date to create a time string from.
     * @return a human-readable string describing that timestamp relative to the reference time.
     */
    fun getText(date: Long): CharSequence {
        // The label is recomputed only once date passes nextUpdateTime, and the cache is returned
        // otherwise. The first call with a positive date always computes, since nextUpdateTime
        // starts at 0.
        if (date > nextUpdateTime) {
            cachedText = formatRelative(context, date)
        }
        return cachedText
    }

    /** Return true if an update to this label is due.  */
    fun isUpdateDue(time: Long) = time > nextUpdateTime

    /** @return the current relative time string.
     */
    fun getCurrentText(): CharSequence {
        return getText(System.currentTimeMillis())
    }

    /** The label as of now, as [getCurrentText]. */
    fun getText(): CharSequence = getCurrentText()

    /** The label as of now, e.g. for a log line. */
    fun format(): CharSequence = getCurrentText()

    /**
     * Recomputes the label for [now] when an update is due.
     *
     * @return true if the label was due, so views showing it must be rebound
     */
    fun update(now: Long): Boolean {
        if (!isUpdateDue(now)) {
            return false
        }
        getText(now)
        return true
    }

    /**
     * Day arithmetic on timestamps, considering only the date in the default or given timezone.
     */
    companion object {
        private fun julianDayDiff(tz: TimeZone, then: Long, now: Long): Int {
            // Each timestamp is shifted by its own offset in seconds, so a DST change between the
            // two does not move the day count. The result can be negative, and callers take its
            // absolute value.
            val nowJulianDay = Time.getJulianDay(now, tz.getOffset(now) / 1000L)
            val thenJulianDay = Time.getJulianDay(then, tz.getOffset(then) / 1000L)
            return nowJulianDay - thenJulianDay
        }

        private fun isSameCalendarDay(tsOne: Long, tsTwo: Long): Boolean {
            val calOne = Calendar.getInstance()
            val calTwo = Calendar.getInstance()
            calOne.timeInMillis = tsOne
            calTwo.timeInMillis = tsTwo
            // The year must match too, or the same date in different years would count as one day.
            return calOne[Calendar.DAY_OF_YEAR] == calTwo[Calendar.DAY_OF_YEAR] && calOne[Calendar.YEAR] == calTwo[Calendar.YEAR]
        }
    }
}
