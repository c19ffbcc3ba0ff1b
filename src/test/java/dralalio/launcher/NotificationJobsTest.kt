package dralalio.launcher

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationChannel
import android.os.Process
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.lock_screen.LockScreenService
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import weather.PackageUser

/**
 * The notification and lock screen jobs: a notification the system posts to the launcher's
 * listener service reaches the launcher's hub and goes again when removed; low-priority ones are
 * held back inside the daily batching window; the lock action locks through the accessibility
 * service and stays a pro feature.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val savedZone = TimeZone.getDefault()

    @After
    fun restoreZone() {
        TimeZone.setDefault(savedZone)
    }

    /** The launcher as it starts, with the Mail sample app installed. */
    private fun startLauncher(): LauncherImpl {
        SampleApps.install(context, "Mail")
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        return LauncherApplication.getOrCreateComponent(context)
    }

    /** The listener service, created and connected as the system does once access is granted. */
    private fun connectListener(): NotificationListener {
        val service = Robolectric.buildService(NotificationListener::class.java).create().get()
        service.onListenerConnected()
        return service
    }

    /** Records what the hub tells the home screen. */
    private class HubEvents : NotificationManager.ChangeListener {
        val changes = ArrayList<Pair<PackageUser, Boolean>>()

        override fun onGroupChanged(component: PackageUser, added: Boolean) {
            changes.add(component to added)
        }

        override fun onNotificationRemoved(notification: MediaSessionTracker.SelectedSession) {}
    }

    private fun mailNotification(id: Int): StatusBarNotification {
        val notification = Notification.Builder(context, "mail")
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("New mail")
            .setContentText("Lunch at noon?")
            .build()
        return StatusBarNotification(
            "com.example.mail", "com.example.mail", id, null, 10123, 0,
            notification, Process.myUserHandle(), null, System.currentTimeMillis()
        )
    }

    /** The ranking the system sends along with [sbn], its channel at [importance]. */
    private fun rankingOf(sbn: StatusBarNotification, importance: Int): RankingMap {
        val ranking = Ranking()
        ReflectionHelpers.setField(ranking, "mKey", sbn.key)
        ReflectionHelpers.setField(ranking, "mImportance", importance)
        ReflectionHelpers.setField(ranking, "mMatchesInterruptionFilter", true)
        ReflectionHelpers.setField(ranking, "mChannel", NotificationChannel("mail", "Mail", importance))
        return RankingMap(arrayOf(ranking))
    }

    /** Makes the local time of day [hour]:xx, whatever the machine's clock and zone. */
    private fun setLocalHour(hour: Int) {
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        val offset = Math.floorMod(hour - utcHour + 12, 24) - 12
        TimeZone.setDefault(SimpleTimeZone(offset * 3_600_000, "test"))
    }

    @Test
    fun postedNotificationReachesTheHubAndItsRemovalTakesItAway() {
        val component = startLauncher()
        val events = HubEvents().also(component.notificationManager::addListener)
        val service = connectListener()
        assertSame(service, component.notificationManager.listener)

        val sbn = mailNotification(1)
        val ranking = rankingOf(sbn, android.app.NotificationManager.IMPORTANCE_DEFAULT)
        service.onNotificationPosted(sbn, ranking)
        val user = PackageUser(sbn)
        assertEquals(listOf(sbn.key), service.registry.getGroup(user)!!.getActions().map { it.key })
        assertEquals(user to true, events.changes.last())

        service.onNotificationRemoved(sbn, ranking)
        assertTrue(service.registry.getGroup(user)!!.getActions().isEmpty())
        assertEquals(user to false, events.changes.last())
    }

    @Test
    fun notificationsOfTheLauncherItselfOrWithoutRankingAreLeftOut() {
        val component = startLauncher()
        val events = HubEvents().also(component.notificationManager::addListener)
        val service = connectListener()

        val unranked = mailNotification(2)
        service.onNotificationPosted(unranked, RankingMap(arrayOf()))
        val own = StatusBarNotification(
            context.packageName, context.packageName, 3, null, Process.myUid(), 0,
            mailNotification(3).notification, Process.myUserHandle(), null, System.currentTimeMillis()
        )
        service.onNotificationPosted(own, rankingOf(own, android.app.NotificationManager.IMPORTANCE_DEFAULT))

        assertTrue(service.registry.groups.all { it.getActions().isEmpty() })
        assertTrue(events.changes.isEmpty())
    }

    @Test
    fun lowPriorityNotificationsAreHeldBackOnlyInsideTheBatchingWindow() {
        val component = startLauncher()
        component.preferences.edit()
            .putBoolean("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS", true).commit()
        val low = android.app.NotificationManager.IMPORTANCE_LOW

        // 14:xx lies inside the 10:00-19:00 window: the quiet notification is snoozed, not shown.
        setLocalHour(14)
        val inside = connectListener()
        val held = mailNotification(4)
        inside.onNotificationPosted(held, rankingOf(held, low))
        assertNull(inside.registry.getGroup(PackageUser(held)))
        inside.onListenerDisconnected()

        // At 08:xx the window has not opened yet: the same kind of notification shows at once.
        setLocalHour(8)
        val before = connectListener()
        val shown = mailNotification(5)
        before.onNotificationPosted(shown, rankingOf(shown, low))
        assertEquals(1, before.registry.getGroup(PackageUser(shown))!!.getActions().size)
    }

    @Test
    fun lockActionLocksThroughTheAccessibilityServiceAndStaysPro() {
        val component = startLauncher()
        component.preferences.edit()
            .putBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", true).commit()
        val service = Robolectric.buildService(LockScreenService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        assertSame(service, LockScreenService.getInstance())

        // Pro is not bought (the licence server refuses): the action is not handled.
        assertTrue(component.lockScreenManager.isLockAvailable)
        assertFalse(component.lockScreenManager.tryLock())
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())

        assertTrue(service.lockScreen())
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).globalActionsPerformed)

        service.onUnbind(null)
        assertNull(LockScreenService.getInstance())
    }
}
