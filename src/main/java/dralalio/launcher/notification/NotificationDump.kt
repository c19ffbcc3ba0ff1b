/*
 * Builds a plain-text report once, at construction. The report holds a disclaimer string, the
 * device product, brand and SDK level, and the number of active notifications. It then adds one
 * block per notification: package, title and text, priority, category, every extras entry and the
 * set flags. When detailed logging is on, each block also gets ranking values. The result is fixed
 * in dump, so it shows the listener's notifications only as they were at construction.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import dralalio.launcher.R
import dralalio.launcher.util.FeatureFlags
import java.util.Objects

/**
 * Builds a text dump of device info and the currently active notifications.
 */
internal class NotificationDump(
    private val context: Context,
    private val listener: NotificationListener
){

    /** The ranking object filled by the listener.  */
    private val ranking = Ranking()

    /** The string currently representing the dump.  */
    val dump: String

    init {
        // Kotlin runs initializers in declaration order, so ranking already exists here; moving
        // this block above ranking would leave it null while buildDump runs.
        dump = buildDump()
    }

    private fun buildDump(): String {
        val sb = StringBuilder()

        var notifications: Array<StatusBarNotification>
        // Any exception from reading the active notifications is swallowed and treated as none, so
        // the dump still gets its header and a count of 0.
        try {
            notifications = listener.activeNotifications
        } catch (ignore: Exception) {
            notifications = arrayOf()
        }

        // disclaimer
        sb.append(context.getString(R.string.dialog_notif_log_disclaimer))
        sb.append('\n')

        // add some device info to the log
        sb.append("\n")
            .append("Device: ").append(Build.PRODUCT).append('\n')
            .append("Manufacturer: ").append(Build.BRAND).append('\n')
            .append("Android version: ").append(Build.VERSION.SDK_INT).append('\n')

        // add number of notifications
        sb.append("No. of visible notifications: ").append(notifications.size).append('\n')
        sb.append('\n')

        // add notifications
        for (sbn in notifications) {
            // Each call ends its block with a blank line, which separates consecutive
            // notifications.
            appendNotification(sbn, sb)
        }

        return sb.toString()
    }

    /**
     * Adds the given notification to the provided string buffer as string.
     *
     * @param sbn notification
     */
    private fun appendNotification(sbn: StatusBarNotification?, sb: StringBuilder) {

        // A null entry or a null notification adds nothing, while null extras add only a marker
        // line without the package name.
        if (sbn == null)
            return

        val notification = sbn.notification ?: return

        if (notification.extras == null) {
            sb.append("extras are null").append('\n')
            return
        }

        sb.append(sbn.packageName)
        val title = notification.extras.getCharSequence(Notification.EXTRA_TITLE)
        // TextUtils.isEmpty treats null and "" alike, so with neither title nor text the header
        // line is just the package name.
        if (!TextUtils.isEmpty(title))
            sb.append(" - ").append(title)
        val text = notification.extras.getCharSequence(Notification.EXTRA_TEXT)
        if (!TextUtils.isEmpty(text))
            sb.append(" - ").append(text)
        sb.append('\n')

        sb.append("prio: ").append(notification.priority)
            .append("\n")
            .append("has low priority: ")
            .append(notification.priority == Notification.PRIORITY_LOW
                    || notification.priority == Notification.PRIORITY_MIN
            )
            .append('\n')

        sb.append("cat: ").append(notification.category).append('\n')
        // Unlike the header, this checks only for null, so an empty text still prints an empty
        // "text: " line.
        if (text != null) {
            sb.append("text: ").append(text).append('\n')
        }

        // all extras, one per line
        val extras = notification.extras
        for (key in extras.keySet()) {
            // Objects.toString turns a null value into "null", so keys that map to null are still
            // listed.
            sb.append(key).append(": ").append(Objects.toString(extras.get(key)))
                .append('\n')
        }
        // one line for each set flag
        if (notification.flags and Notification.FLAG_SHOW_LIGHTS != 0)
            sb.append("show_lights").append('\n')
        // Each flag bit is tested on its own and printed in this fixed order; for example, flags
        // holding ONGOING_EVENT and NO_CLEAR give two lines, ongoing_event then no_clear.
        if (notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
            sb.append("ongoing_event").append('\n')
        if (notification.flags and Notification.FLAG_INSISTENT != 0)
            sb.append("insistent").append('\n')
        if (notification.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
            sb.append("only_alert_once").append('\n')
        if (notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
            sb.append("auto_cancel").append('\n')
        if (notification.flags and Notification.FLAG_NO_CLEAR != 0)
            sb.append("no_clear").append('\n')
        if (notification.flags and Notification.FLAG_FOREGROUND_SERVICE != 0)
            sb.append("foreground_service").append('\n')
        if (notification.flags and Notification.FLAG_HIGH_PRIORITY != 0)
            sb.append("high_priority").append('\n')
        if (notification.flags and Notification.FLAG_LOCAL_ONLY != 0)
            sb.append("local_only").append('\n')
        if (notification.flags and Notification.FLAG_GROUP_SUMMARY != 0)
            sb.append("group_summary").append('\n')

        if (FeatureFlags.detailedLogging) {

            // Ranking lines appear only when shouldInclude returns true; the single shared ranking
            // object is passed in before any of its values are read.
            if (listener.shouldInclude(sbn, ranking)) {
                sb.append("show: ").append(ranking.canShowBadge()).append('\n')
                sb.append("filter: ").append(ranking.matchesInterruptionFilter()).append('\n')
                sb.append("imp. expl.: ").append(ranking.importanceExplanation).append('\n')
                val importance = ranking.importance
                sb.append("importance: ").append(importance).append('\n')
                // True for IMPORTANCE_MIN and every lower importance value.
                sb.append("low importance: ").append(importance <= NotificationManager.IMPORTANCE_MIN)
                    .append('\n')
                if (FeatureFlags.sentimentLogging) {
                    val sentiment = ranking.userSentiment
                    sb.append("sentiment: ")
                    // A sentiment value outside the three known constants is printed as its raw
                    // number.
                    when (sentiment) {
                        Ranking.USER_SENTIMENT_NEGATIVE -> sb.append("negative")
                        Ranking.USER_SENTIMENT_NEUTRAL -> sb.append("neutral")
                        Ranking.USER_SENTIMENT_POSITIVE -> sb.append("positive")
                        else -> sb.append(sentiment)
                    }
                    sb.append('\n')
                }
            }
        }
        sb.append('\n')
    }
}
