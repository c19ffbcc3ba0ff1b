/*
 * Drives the notification path end to end under Robolectric: each test starts the home activity,
 * connects the listener service by hand and feeds it StatusBarNotifications with rankings built by
 * reflection. It then checks the hub's registry, the change events, the home rows or the dialogs.
 * The helpers share one flow: install sample apps, start the launcher, let background work and the
 * main looper settle, then find rows and texts in the laid-out list. setLocalHour replaces the
 * JVM's default time zone, and restoreZone puts the saved one back after every test. Views are
 * searched depth first among shown views only, so a hidden subtree never matches.
 */
package dralalio.launcher

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Process
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.lock_screen.LockScreenService
import dralalio.launcher.notification.ExpandableNotificationItem
import dralalio.launcher.notification.MediaSessionTracker
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.ui.HomeActivity
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.reflect.Proxy
import weather.EntryRowItem
import weather.ListItemBase
import weather.MediaHsi
import weather.MediaViewHolder
import weather.NotificationListItem
import weather.PackageUser

/**
 * The notification and lock screen jobs: a notification the system posts to the launcher's
 * listener service reaches the launcher's hub and goes again when removed; low-priority ones are
 * held back inside the daily batching window; the home screen shows an app's notifications on
 * its row and the playing media session at the top; the lock action locks through the
 * accessibility service and stays a pro feature.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is built, before any test has changed the default zone.
     */
    private val savedZone = TimeZone.getDefault()

    @After
    fun restoreZone() {
        // setLocalHour replaces the process-wide default zone, so without this every later test
        // would run in the synthetic zone.
        TimeZone.setDefault(savedZone)
    }

    /** The launcher as it starts, with the Mail sample app installed. */
    private fun startLauncher(): LauncherImpl {
        // The app is installed before the activity starts, so the first load of the home list
        // already includes Mail.
        SampleApps.install(context, "Mail")
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Runs the work the activity posted during setup, so the component returned below is fully
        // wired.
        ShadowLooper.idleMainLooper()
        return LauncherApplication.getOrCreateComponent(context)
    }

    /** The listener service, created and connected as the system does once access is granted. */
    private fun connectListener(): NotificationListener {
        val service = Robolectric.buildService(NotificationListener::class.java).create().get()
        // Creating the service does not connect it. This call is what makes the hub hold the
        // service, which the first test checks by identity.
        service.onListenerConnected()
        return service
    }

    /** Records what the hub tells the home screen. */
    private class HubEvents : NotificationManager.ChangeListener {
        /**
         * Each entry is the group's PackageUser with true when the group gained a notification and
         * false when it lost one, in arrival order.
         */
        val changes = ArrayList<Pair<PackageUser, Boolean>>()

        override fun onGroupChanged(component: PackageUser, added: Boolean) {
            changes.add(component to added)
        }

        /**
         * Only group changes are recorded; the removal and media callbacks are ignored.
         */
        override fun onNotificationRemoved(notification: MediaSessionTracker.SelectedSession) {}

        override fun onMediaSelected(selection: MediaSessionTracker.SelectedSession) {}
    }

    private fun mailNotification(id: Int): StatusBarNotification {
        val notification = Notification.Builder(context, "mail")
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("New mail")
            .setContentText("Lunch at noon?")
            .build()
        // The arguments are package, op package, id, no tag, uid 10123, pid 0, the notification,
        // the user, no override group and post time. The key is built from these, so calls with
        // different ids give distinct keys the tests can match on.
        return StatusBarNotification(
            "com.example.mail", "com.example.mail", id, null, 10123, 0,
            notification, Process.myUserHandle(), null, System.currentTimeMillis()
        )
    }

    /** The ranking the system sends along with [sbn], its channel at [importance]. */
    private fun rankingOf(sbn: StatusBarNotification, importance: Int): RankingMap = rankingOf(listOf(sbn), importance)

    /** The ranking of the active notifications [sbns], their channels at [importance]. */
    private fun rankingOf(sbns: List<StatusBarNotification>, importance: Int = android.app.NotificationManager.IMPORTANCE_DEFAULT): RankingMap {
        // One Ranking per notification, each with the same importance and a channel at that
        // importance, so the listener finds a ranking for every key in the map.
        return RankingMap(sbns.map { sbn ->
            val ranking = Ranking()
            // Ranking has no public setters, so its fields are written by reflection. The key must
            // equal the notification's key or the listener finds no ranking for it.
            ReflectionHelpers.setField(ranking, "mKey", sbn.key)
            ReflectionHelpers.setField(ranking, "mImportance", importance)
            // Matching the interruption filter keeps the notification from counting as silenced by
            // Do Not Disturb.
            ReflectionHelpers.setField(ranking, "mMatchesInterruptionFilter", true)
            ReflectionHelpers.setField(ranking, "mChannel", NotificationChannel("mail", "Mail", importance))
            ranking
        }.toTypedArray())
    }

    /** [notification], as posted by [packageName]. */
    private fun posted(packageName: String, id: Int, notification: Notification) = StatusBarNotification(
        packageName, packageName, id, null, 10123, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()
    )

    /** Lets the boot's background work and the main looper run, until [done] holds. */
    private fun settle(done: () -> Boolean = { true }) = LauncherProcess.idle(10, done)

    /** The view of the home row whose item [matches], with the list laid out as on a phone. */
    private fun rowOf(home: HomeActivity, matches: (ListItemBase) -> Boolean): View {
        // An index of -1 (no matching item) or a row not currently laid out gives no holder, so
        // the error reports the adapter's items instead.
        val list = LauncherProcess.homeList(home, 6000)
        val index = home.component.launcherScreen.adapter.getItems().indexOfFirst(matches)
        return list.findViewHolderForAdapterPosition(index)?.itemView
            ?: throw AssertionError("no such row in " + home.component.launcherScreen.adapter.getItems())
    }

    /** The shown view under [root] whose text is [text]. */
    private fun viewWithText(root: View, text: String): View? {
        // A hidden view hides its whole subtree, so the search stops here without visiting its
        // children.
        if (!root.isShown) return null
        if (root is TextView && root.text.toString().trim() == text) return root
        // Children are searched in order and the first match wins, so an earlier duplicate text
        // shadows later ones.
        if (root is ViewGroup) for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The texts shown under [root], in order. */
    private fun shownTexts(root: View): List<String> = when {
        !root.isShown -> emptyList()
        // Blank texts are dropped, so empty TextViews do not shift the positions in the lists the
        // tests compare.
        root is TextView -> listOf(root.text.toString().trim()).filter { it.isNotEmpty() }
        root is ViewGroup -> (0 until root.childCount).flatMap { shownTexts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Makes the local time of day [hour]:xx, whatever the machine's clock and zone. */
    private fun setLocalHour(hour: Int) {
        // Only whole hours are shifted, so the local minutes stay those of UTC.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Picks the offset in -12..11 hours that moves the current UTC hour to the wanted one. For
        // example, at 03 UTC and a wanted 14, floorMod(14 - 3 + 12, 24) - 12 = 11, giving UTC+11;
        // at 20 UTC and a wanted 8, floorMod(0, 24) - 12 = -12.
        val offset = Math.floorMod(hour - utcHour + 12, 24) - 12
        TimeZone.setDefault(SimpleTimeZone(offset * 3_600_000, "test"))
    }

    @Test
    fun postedNotificationReachesTheHubAndItsRemovalTakesItAway() {
        val component = startLauncher()
        val events = HubEvents().also(component.notificationManager::addListener)
        val service = connectListener()
        // Connecting made this service the hub's listener, so the postings below reach the hub.
        assertSame(service, component.notificationManager.listener)

        val sbn = mailNotification(1)
        val ranking = rankingOf(sbn, android.app.NotificationManager.IMPORTANCE_DEFAULT)
        service.onNotificationPosted(sbn, ranking)
        val user = PackageUser(sbn)
        // The group is keyed by package and user, and holds exactly the one posted key.
        assertEquals(listOf(sbn.key), service.registry.getGroup(user)!!.getItems().map { it.key })
        assertEquals(user to true, events.changes.last())

        // The same ranking is passed on removal; the group stays but is emptied, and the last
        // event reports the loss.
        service.onNotificationRemoved(sbn, ranking)
        assertTrue(service.registry.getGroup(user)!!.getItems().isEmpty())
        assertEquals(user to false, events.changes.last())
    }

    @Test
    fun notificationHistoryOpensFromTheSearchBar() {
        SampleApps.install(context, "Mail")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        settle()
        val service = connectListener()
        val sbn = mailNotification(6)
        service.onNotificationPosted(sbn, rankingOf(sbn, android.app.NotificationManager.IMPORTANCE_DEFAULT))
        // The notification is removed before the search runs, yet it must still appear in the
        // history dialog below.
        service.onNotificationRemoved(sbn, rankingOf(listOf()))

        home.component.launcherScreen.openSearch(home.getHomeController())
        settle()
        // Typing the command into the search field is enough to open the history dialog; no submit
        // is pressed.
        home.findViewById<EditText>(R.id.toolbar_text).setText("/dumpnh")
        // Waits until a dialog is actually shown, since the command is handled asynchronously.
        settle { home.component.dialogManager.currentDialog != null }
        val message = (home.component.dialogManager.currentDialog as ActionDialog).message.toString()
        // The history line uses the app's label, Mail, then the title and text, and is the last
        // entry in the message.
        assertTrue(message, message.endsWith(" Mail - New mail: Lunch at noon?\n\n"))
    }

    @Test
    fun notificationsOfTheLauncherItselfOrWithoutRankingAreLeftOut() {
        val component = startLauncher()
        val events = HubEvents().also(component.notificationManager::addListener)
        val service = connectListener()

        val unranked = mailNotification(2)
        // An empty ranking map holds no ranking for this key.
        service.onNotificationPosted(unranked, RankingMap(arrayOf()))
        // Same content as the mail notification, but posted under the launcher's own package and
        // uid.
        val own = StatusBarNotification(
            context.packageName, context.packageName, 3, null, Process.myUid(), 0,
            mailNotification(3).notification, Process.myUserHandle(), null, System.currentTimeMillis()
        )
        service.onNotificationPosted(own, rankingOf(own, android.app.NotificationManager.IMPORTANCE_DEFAULT))

        // Neither posting created a non-empty group or sent any change event.
        assertTrue(service.registry.groups.all { it.getItems().isEmpty() })
        assertTrue(events.changes.isEmpty())
    }

    @Test
    fun lowPriorityNotificationsAreHeldBackOnlyInsideTheBatchingWindow() {
        val component = startLauncher()
        // commit rather than apply, so the setting is written before the listener below reads it.
        component.preferences.edit()
            .putBoolean("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS", true).commit()
        val low = android.app.NotificationManager.IMPORTANCE_LOW

        // 14:xx lies inside the 10:00-19:00 window: the quiet notification is snoozed, not shown.
        setLocalHour(14)
        // Each hour gets its own freshly connected listener, and the previous one is disconnected
        // before the clock is moved.
        val inside = connectListener()
        val held = mailNotification(4)
        inside.onNotificationPosted(held, rankingOf(held, low))
        // No group exists at all for the held notification, not even an empty one.
        assertNull(inside.registry.getGroup(PackageUser(held)))
        inside.onListenerDisconnected()

        // At 08:xx the window has not opened yet: the same kind of notification shows at once.
        setLocalHour(8)
        val before = connectListener()
        val shown = mailNotification(5)
        before.onNotificationPosted(shown, rankingOf(shown, low))
        // Outside the window the low-importance notification lands in its group like any other.
        assertEquals(1, before.registry.getGroup(PackageUser(shown))!!.getItems().size)
        before.onListenerDisconnected()

        // At 20:xx today's window has closed and the next opens tomorrow: it shows at once too.
        setLocalHour(20)
        val after = connectListener()
        val late = mailNotification(7)
        after.onNotificationPosted(late, rankingOf(late, low))
        assertEquals(1, after.registry.getGroup(PackageUser(late))!!.getItems().size)
    }

    @Test
    fun notificationTimeOnTheHomeRowMovesOnToTheNextHour() {
        SampleApps.install(context, "Mail")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Waits for Mail's entry row so the notification has a row to attach to.
        settle { home.get().component.launcherScreen.adapter.getItems().any { it is EntryRowItem && it.item.getLabel() == "Mail" } }
        val service = connectListener()
        // Posted 2 h less 5 s ago: the Mail row says 1h, and 2h once the 2 h are full.
        val time = System.currentTimeMillis() - 2 * 3_600_000 + 5_000
        val sbn = posted("com.example.mail", 31, Notification.Builder(context, "mail").setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("Ann").setContentText("Lunch at noon?").setWhen(time).setShowWhen(true).build())
        service.onNotificationPosted(sbn, rankingOf(sbn, android.app.NotificationManager.IMPORTANCE_DEFAULT))
        settle()
        // A lambda rather than a view, so the row is looked up again after the list is rebound.
        val mailRow = { rowOf(home.get()) { it is ExpandableNotificationItem } }
        assertTrue(shownTexts(mailRow()).toString(), viewWithText(mailRow(), "1h") != null)

        // Waits in real time until the age passes 2 h by 200 ms, about 5.2 s after posting.
        settle { System.currentTimeMillis() > time + 2 * 3_600_000 + 200 }
        // Pausing and resuming the activity refreshes the row, so the new age is drawn.
        home.pause().resume()
        settle()
        assertTrue(shownTexts(mailRow()).toString(), viewWithText(mailRow(), "2h") != null)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun notificationsAndMediaShowOnTheHomeScreen() {
        SampleApps.install(context, "Mail")
        SampleApps.install(context, "Music")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        settle { home.component.launcherScreen.adapter.getItems().any { it is EntryRowItem && it.item.getLabel() == "Mail" } }
        val service = connectListener()

        // Ann's and Bob's mail, Ann's with a reply field.
        val opened = PendingIntent.getActivity(context, 1, Intent().setComponent(SampleApps.componentOf("Mail")), PendingIntent.FLAG_IMMUTABLE)
        // Mutable, because the system fills the typed reply into the intent when the action is
        // sent.
        val replied = PendingIntent.getBroadcast(context, 2, Intent("com.example.mail.REPLY"), PendingIntent.FLAG_MUTABLE)
        fun mail(id: Int, from: String, text: String, build: Notification.Builder.() -> Unit = {}) =
            posted("com.example.mail", id, Notification.Builder(context, "mail").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(from).setContentText(text).setGroup("inbox").setContentIntent(opened).apply(build).build())
        val ann = mail(11, "Ann", "Lunch at noon?") {
            addAction(Notification.Action.Builder(null, "Reply", replied).addRemoteInput(RemoteInput.Builder("text").build()).build())
        }
        val bob = mail(12, "Bob", "Invoice attached")
        for (sbn in listOf(ann, bob)) {
            // Registering them as active lets the service's active list show the dismissal later.
            shadowOf(service).addActiveNotification(sbn)
            // Every posting carries the ranking of both notifications, as the system sends the
            // full active set each time.
            service.onNotificationPosted(sbn, rankingOf(listOf(ann, bob)))
        }
        settle()

        // Mail's row shows its top notification; a tap opens one row a notification under it.
        val mailRow = rowOf(home) { it is ExpandableNotificationItem }
        assertTrue(viewWithText(mailRow, "Lunch at noon?") != null)
        // Tapping the collapsed row expands it into one row per notification in the group.
        mailRow.performClick()
        settle()
        fun rowOf(sbn: StatusBarNotification) = rowOf(home) { (it as? NotificationListItem)?.presenter?.key == sbn.key }
        // Only Ann's notification has an action, so only her row shows the Reply button.
        assertEquals(listOf("Ann", "Lunch at noon?", "Reply"), shownTexts(rowOf(ann)))
        assertEquals(listOf("Bob", "Invoice attached"), shownTexts(rowOf(bob)))

        // Ann's reply field: a blank text sends nothing and the dialog stays; the typed text goes
        // to Mail and closes it.
        viewWithText(rowOf(ann), "Reply")!!.performClick()
        settle()
        val send = context.getString(R.string.button_send)
        // Sent with an empty field first, which must neither broadcast nor close the dialog.
        viewWithText(home.window.decorView, send)!!.performClick()
        settle()
        assertTrue(shadowOf(context).broadcastIntents.none { it.action == "com.example.mail.REPLY" })
        home.window.decorView.findViewById<EditText>(R.id.notification_reply_input).setText("Yes, noon works")
        viewWithText(home.window.decorView, send)!!.performClick()
        settle()
        val reply = shadowOf(context).broadcastIntents.last { it.action == "com.example.mail.REPLY" }
        // The text arrives as the remote input result under the key "text" given to
        // RemoteInput.Builder.
        assertEquals("Yes, noon works", RemoteInput.getResultsFromIntent(reply).getCharSequence("text").toString())
        // The send button is gone because the dialog closed after a successful send.
        assertNull(viewWithText(home.window.decorView, send))

        // Dismissing Bob's clears it; once the system removed it, its row is gone.
        rowOf(bob).findViewById<View>(R.id.notification_dismiss).performClick()
        assertEquals(listOf(ann.key), service.activeNotifications.map { it.key })
        // The home row only goes once the system's removal arrives, with a ranking that now holds
        // only Ann.
        service.onNotificationRemoved(bob, rankingOf(listOf(ann)))
        settle()
        assertTrue(home.component.launcherScreen.adapter.getItems().none { (it as? NotificationListItem)?.presenter?.key == bob.key })

        // A tap on Ann's sends its content intent.
        rowOf(ann).performClick()
        settle()
        // The content intent is the one built above for Mail's activity.
        assertEquals(SampleApps.componentOf("Mail"), shadowOf(context).nextStartedActivity.component)

        // A playing Music session shows the media row, whose pause reaches the session (here the
        // system's binder to it, which records the pause).
        var paused = false
        // A proxy for the session's binder interface: hashCode and equals are answered so the
        // token can be compared and hashed, and pause sets the flag the test waits for.
        val sessionBinder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISessionController::class.java)) { proxy, method, args ->
            when (method.name) {
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args[0]
                "pause" -> null.also { paused = true }
                else -> null
            }
        } as ISessionController
        // MediaSession.Token has no public constructor, so the uid and binder are passed by
        // reflection.
        val token = ReflectionHelpers.callConstructor(
            MediaSession.Token::class.java,
            ClassParameter.from(Int::class.javaPrimitiveType, Process.myUid()),
            ClassParameter.from(ISessionController::class.java, sessionBinder)
        )
        val controller = MediaController(context, token)
        // The package ties the controller to the Music app, and the playing state decides which
        // icon the row shows.
        shadowOf(controller).setPackageName("com.example.music")
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        val music = posted("com.example.music", 21, Notification.Builder(context, "music").setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Song").setStyle(Notification.MediaStyle().setMediaSession(token)).build())
        // The media notification carries the session token through MediaStyle; its ranking lists
        // the active set.
        service.onNotificationPosted(music, rankingOf(listOf(ann, music)))
        // The controller is added to the session manager after posting, so the launcher finds the
        // active session by the token.
        shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(controller)
        settle()
        // Playing, the row offers the pause icon.
        val mediaRow = rowOf(home) { it is MediaHsi }
        val holder = LauncherProcess.homeList(home, 6000).getChildViewHolder(mediaRow) as MediaViewHolder
        // Same drawable instance, so the row is in its playing state and shows the pause icon.
        assertSame(holder.pauseIcon, mediaRow.findViewById<ImageView>(R.id.action_play).drawable)
        mediaRow.findViewById<View>(R.id.action_play).performClick()
        // The click reaches the proxy asynchronously, so settle waits for the flag.
        settle { paused }
        assertTrue(paused)
    }

    @Test
    fun lockActionLocksThroughTheAccessibilityServiceAndStaysPro() {
        val component = startLauncher()
        // Enables the lock action in settings, the first thing the lock manager checks.
        component.preferences.edit()
            .putBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", true).commit()
        val service = Robolectric.buildService(LockScreenService::class.java).create().get()
        // onServiceConnected is protected in AccessibilityService, so it is called by reflection
        // as the system would.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        assertSame(service, LockScreenService.getInstance())

        // Pro is not bought (the licence server refuses): the action is not handled.
        assertTrue(component.lockScreenManager.isLockAvailable)
        // The lock is available, yet tryLock returns false and the service performs no global
        // action, because pro is not unlocked.
        assertFalse(component.lockScreenManager.tryLock())
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())

        // Calling the service directly performs the lock action exactly once.
        assertTrue(service.lockScreen())
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).globalActionsPerformed)

        // Unbinding clears the shared instance, so later lock attempts find no service.
        service.onUnbind(null)
        assertNull(LockScreenService.getInstance())
    }
}
