/*
 * Midnight helpers for Calendar. The extension changes the calendar it is called on and returns
 * that same calendar. The JvmName wrapper offers the same step to Java callers as a void method.
 */
package weather

import java.util.Calendar

/** Moves this calendar to midnight (00:00:00.000) of its current day and returns it. */
fun Calendar.startOfDay(): Calendar {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    return this
}

/** Moves [calendar] to midnight of its current day. */
@JvmName("moveToStartOfDay")
fun startOfDay(calendar: Calendar) {
    calendar.startOfDay()
}
