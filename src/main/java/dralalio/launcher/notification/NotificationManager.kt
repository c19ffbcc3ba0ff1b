package dralalio.launcher.notification

import android.content.ComponentName
import android.service.notification.NotificationListenerService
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

        fun onNotificationRemoved(notification: MediaSessionTracker.SelectedSession)
    }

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
        initializing = false
    }

    fun onGroupChanged(component: PackageUser, added: Boolean) {
        for (listener in ArrayList(listeners)) {
            listener.onGroupChanged(component, added)
        }
    }

    fun onNotificationRemoved(notification: MediaSessionTracker.SelectedSession) {
        for (listener in ArrayList(listeners)) {
            listener.onNotificationRemoved(notification)
        }
    }

    /**
     * Asks the system to bind the listener service again, so all notifications are read anew.
     */
    fun reload() {
        if (!FeatureFlags.isAtLeastN) return
        initializing = true
        NotificationListenerService.requestRebind(ComponentName(core.context, NotificationListener::class.java))
    }

    /** A text dump of the active notifications, or null while no listener is connected. */
    fun dump(): String? = listener?.let { NotificationDump(core.context, it).dump }
}
