/*
 * Holds tray-visible notifications back during a daily window by snoozing them through the
 * listener until the window ends. A preference turns batching on or off, and each change to it
 * runs refreshState. When batching is on, refreshState snoozes every visible item for the rest of
 * the window; when it is off, it re-snoozes each already snoozed item for 100 ms. scheduleWindow
 * works out the window and posts refreshState for the window's start, and trySnooze checks one
 * incoming item. Call release to unregister the preference listener.
 */
package dralalio.launcher.notification

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import dralalio.launcher.util.FeatureFlags
import java.util.Calendar
import weather.AppConfig
import weather.Logger
import weather.startOfDay

class LowPrioritySnoozer(private val listener: NotificationListener) : SharedPreferences.OnSharedPreferenceChangeListener {

    private var batchingEnabled = false
    private var startTime: Long = 0
    private var endTime: Long = 0

    private val prefs: SharedPreferences
        get() = listener.sharedPreferences

    init {
        // Batching needs both the platform check and the stored preference; the preference
        // defaults to off.
        batchingEnabled = AppConfig.isBatchingAvailable() && prefs.getBoolean("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS", false)
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    private fun refreshState() {
        val enabled = AppConfig.isBatchingAvailable() && prefs.getBoolean("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS", false)
        batchingEnabled = enabled
        // The flag is updated even when the feature is off, so trySnooze sees the current value.
        if (!FeatureFlags.snoozeLowPriority) {
            return
        }

        if (enabled) {
            val now = System.currentTimeMillis()
            scheduleWindow(now)
            // For example, at 15:00 with a 10:00–19:00 window, each visible item is snoozed for
            // four hours.
            val snoozeDuration = endTime - now
            if (snoozeDuration > 0) {
                for (group in listener.registry.groups) {
                    for (item in group.items) {
                        if (item.isVisibleInTray) {
                            listener.snoozeNotification(item.key, snoozeDuration)
                        }
                    }
                }
            }
        } else {
            // Release everything that is still snoozed
            for (snoozed in listener.getSnoozedNotifications()) {
                listener.snoozeNotification(snoozed.key, 100L)
            }
        }
    }

    // Notifications arriving between startTime and endTime are held back until endTime
    private fun scheduleWindow(now: Long) {
        // The window is only recomputed once its end has passed, so calls within a window reuse
        // the same bounds.
        if (endTime > now) {
            return
        }

        val calendar = Calendar.getInstance()
        if (AppConfig.isDebug()) {
            // Debug builds use a short window that starts 5 seconds from now and lasts 10 seconds.
            calendar.add(Calendar.SECOND, 5)
            startTime = calendar.getTimeInMillis()
            calendar.add(Calendar.SECOND, 10)
            endTime = calendar.getTimeInMillis()
        } else {
            // At 20:30 the window moves to tomorrow 10:00–19:00, while at 08:00 or 12:00 it is
            // today's 10:00–19:00.
            if (calendar.get(Calendar.HOUR_OF_DAY) >= 19) {
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
            calendar.startOfDay()
            calendar.set(Calendar.HOUR_OF_DAY, 10)
            startTime = calendar.getTimeInMillis()
            calendar.set(Calendar.HOUR_OF_DAY, 19)
            endTime = calendar.getTimeInMillis()
        }

        // When this runs at the window start, scheduleWindow returns early because endTime is
        // still ahead, so refreshState snoozes visible items until endTime without posting again.
        Handler(Looper.getMainLooper()).postDelayed({ refreshState() }, startTime - now)
    }

    fun trySnooze(item: NotificationItem): Boolean {
        if (!batchingEnabled || !FeatureFlags.snoozeLowPriority || !item.isVisibleInTray) {
            return false
        }

        val now = System.currentTimeMillis()
        scheduleWindow(now)
        // Items that arrive before the window opens are not held and return false.
        if (now < startTime) {
            return false
        }

        // A failed snooze is only logged, and the item still counts as snoozed.
        try {
            listener.snoozeNotification(item.key, endTime - now)
        } catch (e: Exception) {
            Logger.report(e)
        }

        return true
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        if ("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS" == key) {
            refreshState()
        }
    }

    fun release() {
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    companion object

}
