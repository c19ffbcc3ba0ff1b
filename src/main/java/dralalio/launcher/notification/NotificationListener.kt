/*
 * Keeps the launcher's picture of the system's notifications while the service is connected. On
 * connect, the service fills the registry from the active notifications, starts the snoozer and
 * media tracker, attaches itself as group listener and hands itself to the manager; disconnect
 * undoes these. Each post passes the ranking check and the snoozer, then reaches the registry, the
 * media tracker and the history. Removals end the history entry and leave the registry and the
 * tracker.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.content.SharedPreferences
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import dralalio.launcher.core.LauncherApplication
import weather.Logger
import weather.PackageUser

/**
 * The notification listener service the system binds once the user grants notification access.
 *
 * It keeps every active notification as a [NotificationItem] in [registry], grouped per app,
 * hands low-priority ones to the [LowPrioritySnoozer], pairs media notifications with their
 * sessions through the [MediaSessionTracker] and reports to the launcher's [NotificationManager].
 * All callbacks run on the main thread.
 */
class NotificationListener : NotificationListenerService(),
    MediaSessionManager.OnActiveSessionsChangedListener,
    NotificationGroupRegistry.GroupListener {

    /** Handler on the main thread, where the media session callbacks are delivered. */
    val handler = Handler(Looper.getMainLooper())

    /** The notifications that pass [shouldInclude], one queue per app and user. */
    val registry = NotificationGroupRegistry()

    /** Every notification posted since the listener was created, oldest first. */
    val history = ArrayList<NotificationHistoryEntry>()

    /** The launcher's preferences; valid from [onCreate]. */
    lateinit var sharedPreferences: SharedPreferences
        private set

    private lateinit var manager: NotificationManager
    /**
     * Exists only between a connect and the next disconnect; null otherwise, which turns snoozing
     * and media pairing off.
     */
    private var snoozer: LowPrioritySnoozer? = null
    private var mediaTracker: MediaSessionTracker? = null
    /**
     * False before the first connect and after a disconnect; posts and removals are then ignored.
     */
    private var connected = false

    /** The registry under the name the media tracker uses. */
    fun notificationQueue(): NotificationGroupRegistry = registry

    override fun onCreate() {
        super.onCreate()
        val component = LauncherApplication.getOrCreateComponent(this)
        sharedPreferences = component.preferences
        manager = component.notificationManager
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        connected = true
        registry.refreshAll()
        try {
            for (sbn in activeNotifications ?: emptyArray()) {
                // These items go straight into the registry: they are not snoozed, not given to
                // the media tracker and not added to the history.
                createItem(sbn)?.let(registry::onNotificationPosted)
            }
        } catch (e: SecurityException) {
            // Access was revoked in between: the registry stays empty until the next connect.
            Logger.logException(e)
        }
        snoozer = LowPrioritySnoozer(this)
        mediaTracker = MediaSessionTracker(this).also { tracker ->
            tracker.setListener(MediaRemovalReporter())
            tracker.start()
        }
        registry.listener = this
        // The manager learns of the service last, once the registry is filled and the helpers run.
        manager.onListenerConnected(this)
    }

    override fun onListenerDisconnected() {
        connected = false
        registry.listener = null
        snoozer?.release()
        snoozer = null
        mediaTracker?.release()
        mediaTracker = null
        registry.refreshAll()
        // Reporting null clears the manager's listener, so dismiss returns false until the next
        // connect.
        manager.onListenerConnected(null)
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification, rankingMap: RankingMap?) {
        if (!connected) return
        // Uses this callback's ranking map, or currentRanking when it is null. Unranked
        // notifications and this app's own are dropped, and snoozed ones return before any history
        // entry is made.
        val item = createItem(sbn, rankingMap) ?: return
        // A snoozed notification is removed by the system and comes back when its window ends.
        if (snoozer?.trySnooze(item) == true) return
        registry.onNotificationPosted(item)
        mediaTracker?.updateEntry(item, true)
        val extras = sbn.notification.extras
        // Title and text are joined with ": ". Title "Lunch" and text "At noon" give "Lunch: At
        // noon", text alone gives "At noon", and neither gives an empty string.
        val text = listOfNotNull(extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT))
        history.add(NotificationHistoryEntry(sbn.key, text.joinToString(": "), sbn.postTime))
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification, rankingMap: RankingMap?) {
        if (!connected) return
        // Ends the newest history entry with this key, even when the registry holds no item for
        // it.
        history.lastOrNull { it.key == sbn.key }?.end(System.currentTimeMillis())
        // The ranking map holds only the notifications still active: the item kept for the key goes.
        val item = registry.getGroup(PackageUser(sbn))?.getItems()?.firstOrNull { it.key == sbn.key } ?: return
        registry.onNotificationRemoved(item)
        mediaTracker?.updateEntry(item, false)
    }

    override fun onActiveSessionsChanged(controllers: List<MediaController>?) {
        // A null list counts as no sessions; while disconnected the tracker is null and nothing
        // happens.
        mediaTracker?.setSessions(controllers ?: emptyList())
    }

    /**
     * A missing group reports true (added), an empty item list reports false, and a non-empty one
     * reports true.
     */
    override fun onGroupChanged(user: PackageUser, topChanged: Boolean) {
        // No queue yet: it is being built with the app's first notification.
        manager.onGroupChanged(user, registry.getGroup(user)?.items?.isNotEmpty() != false)
    }

    /**
     * Tells the launcher which session is paired with a media notification, and when that
     * notification is gone: the pairing moved to another notification or ended.
     */
    private inner class MediaRemovalReporter : MediaSessionTracker.SessionListener {
        private var shown: MediaSessionTracker.SelectedSession? = null

        override fun onSelectionChanged(selection: MediaSessionTracker.SelectedSession?) {
            val previous = shown
            shown = selection
            // Removal is reported when the pairing ends or moves to a different notification; the
            // same notification posted again only gets onMediaSelected below.
            if (previous != null && (selection == null || !selection.entry.isSameNotification(previous.entry))) {
                manager.onNotificationRemoved(previous)
            }
            // Comes after the removal, so listeners hear that the old notification ended before
            // they hear of the new pairing.
            selection?.let(manager::onMediaSelected)
        }
    }

    /**
     * Fills [outRanking] with the current ranking of [sbn] and tells whether the notification is
     * one the launcher shows: it must be ranked (so still active) and come from another app.
     */
    fun shouldInclude(sbn: StatusBarNotification, outRanking: Ranking): Boolean {
        return shouldInclude(sbn, currentRanking, outRanking)
    }

    private fun shouldInclude(sbn: StatusBarNotification, rankingMap: RankingMap?, outRanking: Ranking): Boolean {
        // getRanking fills outRanking and is false when the key is not in the map, so a
        // notification already gone is left out.
        if (rankingMap == null || !rankingMap.getRanking(sbn.key, outRanking)) {
            return false
        }
        return sbn.packageName != packageName
    }

    private fun rankingOf(sbn: StatusBarNotification, rankingMap: RankingMap?): NotificationRanking? {
        val ranking = Ranking()
        if (!shouldInclude(sbn, rankingMap ?: currentRanking, ranking)) {
            return null
        }
        return NotificationRanking(sbn, ranking)
    }

    private fun createItem(sbn: StatusBarNotification, rankingMap: RankingMap? = null): NotificationItem? {
        val ranking = rankingOf(sbn, rankingMap) ?: return null
        return NotificationItem(this, sbn, ranking)
    }
}
