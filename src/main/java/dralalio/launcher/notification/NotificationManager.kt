/*
 * Connects the listener service to the rest of the launcher. The service hands itself in on
 * connect and null on disconnect. It forwards group changes and media pairing events, which are
 * passed on to each registered ChangeListener. User actions on notifications (dismissing, replying
 * and rebinding) go through whichever service is connected at the time.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.service.notification.NotificationListenerService
import android.widget.EditText
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.util.FeatureFlags
import weather.PackageUser

/**
 * The launcher's side of the notification listener: the connected listener reports here, and
 * the home screen hears through [ChangeListener] which apps gained or lost notifications.
 */
class NotificationManager(private val core: CoreComponent) {

    interface ChangeListener {
        /** [component] got its first notification ([added]) or lost its last one. */
        fun onGroupChanged(component: PackageUser, added: Boolean)

        /**
         * The notification of a pairing reported earlier is gone or is no longer paired with the
         * session.
         */
        fun onNotificationRemoved(notification: MediaSessionTracker.SelectedSession)

        /**
         * [selection] is the media session paired with its notification now: a new pairing, or the
         * same one (same id) with its notification posted again.
         */
        fun onMediaSelected(selection: MediaSessionTracker.SelectedSession)
    }

    /**
     * Kept in the order added; the same listener added twice is called twice, and remove takes out
     * one entry.
     */
    private val listeners = ArrayList<ChangeListener>()

    /** The connected listener service, or null while none is connected. */
    var listener: NotificationListener? = null
        private set

    /** True from a (re)connect request until the listener service has connected. */
    private var initializing = false

    fun addListener(listener: ChangeListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ChangeListener) {
        listeners.remove(listener)
    }

    fun isInitializing(): Boolean = initializing

    /** Called by the listener service when it connected, with itself, and when it disconnected. */
    fun onListenerConnected(service: NotificationListener?) {
        listener = service
        // Any report, connect or disconnect, ends the initializing state.
        initializing = false
    }

    fun onGroupChanged(component: PackageUser, added: Boolean) {
        // Walks a copy, so a listener may add or remove listeners from inside the callback.
        for (listener in ArrayList(listeners)) {
            listener.onGroupChanged(component, added)
        }
    }

    fun onNotificationRemoved(notification: MediaSessionTracker.SelectedSession) {
        for (listener in ArrayList(listeners)) {
            listener.onNotificationRemoved(notification)
        }
    }

    fun onMediaSelected(selection: MediaSessionTracker.SelectedSession) {
        for (listener in ArrayList(listeners)) {
            listener.onMediaSelected(selection)
        }
    }

    /**
     * Asks the system to bind the listener service again, so all notifications are read anew.
     */
    fun reload() {
        // requestRebind exists from Android N on; below it the call returns without changing
        // initializing.
        if (!FeatureFlags.isAtLeastN) return
        initializing = true
        NotificationListenerService.requestRebind(ComponentName(core.context, NotificationListener::class.java))
    }

    /**
     * Clears [item] from the system's notifications.
     *
     * @return false while no listener is connected or when the system refused
     */
    fun dismiss(item: NotificationItem): Boolean {
        val service = listener ?: return false
        return try {
            service.cancelNotification(item.key)
            // Marked only after the system accepted the cancel.
            item.markDismissed()
            true
        } catch (e: SecurityException) {
            // Notification access was revoked since the listener connected.
            false
        }
    }

    /**
     * Asks for a reply to [reply]'s notification in a dialog with a text field, and sends it.
     *
     * @return true, as the dialog takes over the action
     */
    fun openReply(reply: NotificationAction): Boolean {
        // Set when the dialog's layout is bound and null until then; a send click with no field
        // does nothing.
        var input: EditText? = null
        core.dialogManager.requestDialog {
            // Falls back to the action's title when the notification has none.
            setTitle(reply.notification.content.getTitle() ?: reply.item.title)
            setContent(R.layout.dialog_notification_reply) { _, view ->
                input = view.findViewById(R.id.notification_reply_input)
            }
            setButtonsRes(R.string.button_send) { handle, _ ->
                val text = input?.text
                // A blank reply keeps the dialog open and sends nothing.
                if (!text.isNullOrBlank()) {
                    sendReply(reply, text.toString())
                    handle.dismiss()
                }
            }
            setCancelButton()
        }
        // Returned at once, whatever the user later does in the dialog.
        return true
    }

    /** Sends [text] as the reply of [reply]; false when the posting app no longer takes it. */
    fun sendReply(reply: NotificationAction, text: CharSequence): Boolean {
        return reply.send(core.context, text)
    }

    /** A text dump of the active notifications, or null while no listener is connected. */
    fun dump(): String? = listener?.let { NotificationDump(core.context, it).dump }
}
