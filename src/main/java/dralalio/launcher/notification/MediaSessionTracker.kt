/*
 * Tracks active media sessions and picks one, paired with a media notification from the same
 * package, as the current selection. Session lists arrive through setSessions, first from start
 * and later from the active-sessions callback, while notification posts and removals arrive
 * through updateEntry. Both paths update selectedEntry and selection together and report through
 * setSelection. A selection made before any listener exists is held back and delivered by
 * setListener. start must come before updates, and release undoes the registration.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Process
import weather.PackageUser

class MediaSessionTracker(private val notificationListener: NotificationListener) {

    interface SessionListener {
        fun onSelectionChanged(selection: SelectedSession?)
    }

    private val componentName = ComponentName(notificationListener.packageName, notificationListener.javaClass.name)
    private val sessionManager: MediaSessionManager? = notificationListener.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager?
    private var sessions: List<MediaController> = emptyList()
    /**
     * Notification queues are looked up for this process's user only.
     */
    private val userHandle = Process.myUserHandle()
    /**
     * Kept alongside selection so updateEntry can recognise an update or removal of the selected
     * notification.
     */
    private var selectedEntry: NotificationItem? = null
    var selection: SelectedSession? = null
        private set
    private var pendingNotify = false // Track if listener wasn't yet set
    private var listener: SessionListener? = null

    // 每次选中新的会话时递增。
    private var nextId: Int = 0

    /**
     * Registers for later changes on the listener's handler, then loads the current list. Any
     * failure is printed and swallowed, leaving the list empty.
     */
    private fun registerSessionListener() {
        try {
            sessionManager?.apply {
                addOnActiveSessionsChangedListener(notificationListener, componentName, notificationListener.handler)
                setSessions(getActiveSessions(componentName))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Order matters: the same controllers in another order compare unequal and trigger a
     * reselection.
     */
    private fun sameControllers(a: List<MediaController>, b: List<MediaController>): Boolean {
        if (a.isEmpty() && b.isEmpty()) {
            return true
        }

        if (a.size != b.size) {
            return false
        }

        for ((i, controllerA) in a.withIndex()) {
            val controllerB = b[i]
            if (controllerA.packageName != controllerB.packageName) {
                return false
            }
            if (controllerA.sessionToken != controllerB.sessionToken) {
                return false
            }
        }

        return true
    }

    /**
     * Takes the first session, in list order, whose package has a media notification queued. For
     * example, with sessions [A, B] where only B has one, B is selected with id nextId+1. With no
     * match the selection is cleared.
     */
    private fun updateSelection() {
        // 查找有 media controller 同时有媒体控制按钮的 item。
        for (controller in sessions) {
            val key = PackageUser(controller.packageName, userHandle)
            val queue = notificationListener.notificationQueue().forUser(key)
            val item = queue?.items?.firstOrNull { it.isMedia }
            if (item != null) {
                selectedEntry = item
                setSelection(SelectedSession(controller, ++nextId, item))
                return
            }
        }

        selectedEntry = null
        setSelection(null)
    }

    /**
     * With no listener attached, pendingNotify lets setListener report the latest selection later.
     */
    private fun setSelection(item: SelectedSession?) {
        selection = item
        listener?.onSelectionChanged(item) ?: run {
            pendingNotify = true
        }
    }

    /**
     * An identical list keeps the selection and its id, so repeated callbacks do not notify again.
     */
    fun setSessions(sessions: List<MediaController>) {
        if (!sameControllers(this.sessions, sessions)) {
            this.sessions = sessions
            updateSelection()
        }
    }

    fun release() {
        sessionManager?.removeOnActiveSessionsChangedListener(notificationListener)
        selectedEntry = null
        setSelection(null)
        sessions = emptyList()
    }

    /**
     * Only the latest selection is replayed, and only once.
     */
    fun setListener(listener: SessionListener?) {
        this.listener = listener
        if (listener != null && pendingNotify) {
            listener.onSelectionChanged(selection)
            pendingNotify = false
        }
    }

    /**
     * posted is true for a new or updated notification and false for a removal. Posts are ignored
     * while no session is active.
     */
    fun updateEntry(item: NotificationItem, posted: Boolean) {
        val selected = selectedEntry
        when {
            posted -> {
                when {
                    sessions.isEmpty() -> {
                        return
                    }

                    // The same notification was updated, so the id stays at nextId.
                    selected != null && item.isSameNotification(selected) -> {
                        selectedEntry = item
                        selection?.let { selection ->
                            setSelection(SelectedSession(selection.controller, nextId, item))
                        }
                        return
                    }

                    !item.isMedia -> {
                        return
                    }

                    else -> {
                        // 匹配与 MediaSession 同包名的媒体类 notification。
                        for (controller in sessions) {
                            // This matches by package name only, and the first matching session
                            // replaces any earlier selection.
                            if (item.packageUser.packageName == controller.packageName) {
                                selectedEntry = item
                                setSelection(SelectedSession(controller, ++nextId, item))
                                return
                            }
                        }
                    }
                }
            }

            // Removing any notification other than the selected one leaves the selection alone.
            // Removing the selected one falls back to the first session with a media notification.
            selected != null && selected.isEquivalentTo(item) -> {
                selectedEntry = null
                if (sessions.isEmpty()) {
                    setSelection(null)
                    return
                }

                for (controller in sessions) {
                    val key = PackageUser(controller.packageName, userHandle)
                    notificationListener.notificationQueue().forUser(key)?.apply {
                        items?.firstOrNull {
                            it.isMedia
                        }?.apply {
                            selectedEntry = this
                            setSelection(SelectedSession(controller, ++nextId, this))
                            return
                        }
                    }
                }

                setSelection(null)
            }
        }
    }

    fun start() {
        registerSessionListener()
    }

    class SelectedSession(val controller: MediaController, val id: Int, val entry: NotificationItem)
}
