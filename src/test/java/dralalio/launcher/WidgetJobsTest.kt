/*
 * Drives the launcher in Robolectric through adding an app widget and checks the stored Widget
 * row, the launcher model and the shown host view. The widget is either picked on the home screen
 * or requested by an app and confirmed in AddItemActivity. setUp installs the sample Mail app and
 * registers its Inbox provider with the shadow AppWidgetManager. Each test then sets whether
 * binding is allowed before it starts the home screen, which decides whether the launcher binds at
 * once or asks the system for the bind permission. The private helpers push clicks, long presses
 * and waiting through LauncherProcess, and FakeWidgetRequest plays the requesting app and records
 * what the launcher accepts.
 */
package dralalio.launcher

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IPinItemRequest
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.os.Bundle
import android.os.Process
import android.view.View
import android.view.ViewGroup
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.shortcut.AddItemActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.widget.LauncherAppWidgetHostView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Adding a widget to the home screen: a pin request for an app widget (CONFIRM_PIN_APPWIDGET),
 * confirmed in AddItemActivity, binds a widget id through the launcher's AppWidgetHost, stores the
 * widget in the Widget table and hands the id back to the requesting app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val provider = ComponentName("com.example.mail", "com.example.mail.InboxWidget")

    @Before
    fun setUp() {
        SampleApps.install(context, "Mail")
        // The same provider goes into the general list and into the list for this user's profile,
        // so a lookup through either list finds it.
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(providerInfo())
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvidersForProfile(Process.myUserHandle(), providerInfo())
    }

    @Test
    fun pickedWidgetShowsOnHomeWithItsOptionsAndAfterANewStart() {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // Added only for this profile; with Inbox from setUp, Mail now has two widgets, which the
        // picker row's count of 2 below depends on.
        widgets.addInstalledProvidersForProfile(Process.myUserHandle(), providerInfo(ComponentName(provider.packageName, "com.example.mail.UnreadWidget"), "Unread"))
        // With binding allowed, the bind succeeds at once and no system permission screen is
        // started.
        widgets.setAllowedToBindAppWidgets(true)
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        idle()
        val home = controller.get()

        // The settings row opens the picker on the home screen; Mail offers two widgets.
        home.findViewById<View>(R.id.large_fab).performLongClick()
        idle()
        // The long press has started SettingsActivity; the test builds it from that intent itself,
        // since Robolectric does not run started activities on its own.
        val intent = shadowOf(home).nextStartedActivity
        // Home is paused and stopped as if the settings screen covered it, then restarted and
        // resumed once the preference is clicked, where the picker then shows.
        controller.pause().stop()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        click(settings, context.getString(R.string.pref_custom_widget_add))
        controller.restart().resume()
        // Mail's row in the picker, found by its count: the app's own home row is also "Mail".
        click(home, context.resources.getQuantityString(R.plurals.widgets_amount, 2, 2))
        click(home, "Inbox")
        // The same replace step that confirm takes after AddItemActivity, since no widget is on
        // the home screen yet.
        click(home, context.getString(R.string.dialog_widgets_favorites_replace_positive))
        // Binding and storing finish asynchronously, so the wait ends only once a host view is in
        // the home list.
        idle { widgetView(home) != null }
        assertEquals(provider, widgetView(home)?.appWidgetInfo?.provider)

        // The launcher's process ends and the launcher starts again: the widget is still there.
        context.onTerminate()
        val again = startHome()
        idle { widgetView(again) != null }
        assertEquals(provider, widgetView(again)?.appWidgetInfo?.provider)

        // A long press on the widget offers its options: it fills the screen width when enabled...
        val component = again.component
        longPress(again, widgetView(again)!!)
        click(again, context.getString(R.string.app_options_widget_fill_screen))
        click(again, context.getString(R.string.button_enable))
        // single() also fails unless exactly one widget is in the model; enabling the option
        // stored alignment 1.
        assertEquals(1, component.launcherModel.getWidgets().single().alignment)

        // ... and it is removed, once confirmed.
        longPress(again, widgetView(again)!!)
        click(again, context.getString(R.string.app_options_widget_remove))
        click(again, context.getString(R.string.button_okay))
        idle { widgetView(again) == null }
        assertNull(widgetView(again))
        // The DAO is queried on an IO thread while the test blocks; an empty table shows that the
        // row was deleted, not only its view.
        assertTrue(runBlocking(Dispatchers.IO) { component.database.widgetDao.getAll() }.isEmpty())
    }

    @Test
    fun confirmedWidgetRequestStoresTheWidget() {
        shadowOf(AppWidgetManager.getInstance(context)).setAllowedToBindAppWidgets(true)
        val home = startHome()
        val request = FakeWidgetRequest(providerInfo())

        // confirm clicks add and then the replace dialog; the wait below ends when the launcher
        // has called accept on the request.
        confirm(home, startPinRequest(request))
        idle { request.accepted != null }

        val component = home.component
        val row = runBlocking(Dispatchers.IO) { component.database.widgetDao.getAll() }.single()
        assertEquals(provider, row.provider)
        assertEquals("Inbox", row.label)
        // The bundle handed back through accept carries the stored row's widget id, so the app and
        // the launcher refer to one bound widget.
        assertEquals(row.widgetId, request.accepted!!.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID))
        // The model holds exactly the stored row, matched by its id.
        assertEquals(listOf(row.id), component.launcherModel.getWidgets().map { it.itemInfo.id })
    }

    @Test
    fun widgetIsNotStoredWhenBindingIsRefused() {
        shadowOf(AppWidgetManager.getInstance(context)).setAllowedToBindAppWidgets(false)
        val home = startHome()
        val request = FakeWidgetRequest(providerInfo())

        val activity = startPinRequest(request)
        confirm(home, activity)
        idle()

        // The launcher asks the system for the bind permission instead.
        val bind = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.action)
        // The provider extra names the widget whose bind permission is asked for.
        assertEquals(provider, bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, ComponentName::class.java))
        assertTrue(runBlocking(Dispatchers.IO) { home.component.database.widgetDao.getAll() }.isEmpty())
        // accepted stays null, so the requesting app is given no widget id.
        assertNull(request.accepted)
    }

    @Test
    fun refusedBindStoresNothingAndKeepsTheWidgetShownBefore() {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        widgets.setAllowedToBindAppWidgets(true)
        val home = startHome()
        val first = FakeWidgetRequest(providerInfo())
        confirm(home, startPinRequest(first))
        idle { first.accepted != null }
        // Snapshot of the one stored widget, to compare with the state after the refused request.
        val before = runBlocking(Dispatchers.IO) { home.component.database.widgetDao.getAll() }

        widgets.setAllowedToBindAppWidgets(false)
        val request = FakeWidgetRequest(providerInfo())
        val activity = startPinRequest(request)
        // Only add is clicked: with binding refused, the launcher turns to the permission request
        // before any replace question.
        activity.findViewById<View>(R.id.button_positive).performClick()
        idle()
        // The user refuses the bind permission.
        val bind = shadowOf(activity).nextStartedActivityForResult
        // Delivers RESULT_CANCELED to AddItemActivity for the bind intent, as when the user
        // declines the system dialog.
        shadowOf(activity).receiveResult(bind.intent, android.app.Activity.RESULT_CANCELED, null)
        idle()

        // Neither the table nor the model changed: the first widget stays, and no row was added
        // for the refused one.
        assertEquals(before, runBlocking(Dispatchers.IO) { home.component.database.widgetDao.getAll() })
        assertEquals(before.map { it.id }, home.component.launcherModel.getWidgets().map { it.itemInfo.id })
        assertNull(request.accepted)
    }

    /**
     * Adds the requested widget: "add" in AddItemActivity, then, with no widget on the home screen
     * yet, "replace" where the home screen asks whether it takes the favorites' place.
     */
    private fun confirm(home: HomeActivity, activity: AddItemActivity) {
        activity.findViewById<View>(R.id.button_positive).performClick()
        idle()
        click(home, context.getString(R.string.dialog_widgets_favorites_replace_positive))
    }

    /** The view of the widget that the home list shows, or null. */
    private fun widgetView(home: HomeActivity): LauncherAppWidgetHostView? {
        val list = LauncherProcess.homeList(home)
        // Each child of the home list is checked for a ViewGroup whose first child is a widget
        // host view; the first match in child order is returned.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstNotNullOfOrNull { (it as? ViewGroup)?.getChildAt(0) as? LauncherAppWidgetHostView }
    }

    /** Presses [view] for as long as a long press takes. */
    private fun longPress(home: HomeActivity, view: View) {
        val time = android.os.SystemClock.uptimeMillis()
        // Down at (1, 1), then the main looper runs for the long-press timeout plus 100 ms so the
        // long-press callback fires before the up event; both events reuse the same time.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        ShadowLooper.idleMainLooper(android.view.ViewConfiguration.getLongPressTimeout() + 100L, TimeUnit.MILLISECONDS)
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle()
    }

    private fun startHome(): HomeActivity {
        // The device gives the started home screen the window focus.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().windowFocusChanged(true).get()
        idle()
        return home
    }

    private fun startPinRequest(request: FakeWidgetRequest): AddItemActivity {
        // The request is wrapped in a PinItemRequest of the app-widget type under
        // EXTRA_PIN_ITEM_REQUEST, the shape in which the system hands a CONFIRM_PIN_APPWIDGET
        // request to a launcher.
        val intent = Intent(LauncherApps.ACTION_CONFIRM_PIN_APPWIDGET)
            .setClass(context, AddItemActivity::class.java)
            .putExtra(
                LauncherApps.EXTRA_PIN_ITEM_REQUEST,
                LauncherApps.PinItemRequest(request, LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET)
            )
        val activity = Robolectric.buildActivity(AddItemActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /** Lets the IO work and the main looper run: at least 1 s, and on until [done] holds. */
    private fun idle(done: () -> Boolean = { true }) = LauncherProcess.idle(20, done)

    private fun click(activity: android.app.Activity, text: String) = LauncherProcess.click(activity, text)

    /**
     * The defaults build the Inbox provider; another component, such as Unread, gets its own
     * label.
     */
    private fun providerInfo(component: ComponentName = provider, label: String = "Inbox") = AppWidgetProviderInfo().apply {
        provider = component
        minHeight = 100
        providerInfo = ActivityInfo().apply {
            // Inside these apply blocks, provider is the AppWidgetProviderInfo field just set to
            // component, not the test's provider, so package and class follow the given component.
            packageName = provider.packageName
            name = provider.className
            nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply {
                packageName = provider.packageName
                uid = Process.myUid()
            }
        }
    }

    /** The requesting app's side of a widget pin request. */
    private class FakeWidgetRequest(private val info: AppWidgetProviderInfo) : IPinItemRequest.Stub() {
        /** The options the request was accepted with, or null while it is not accepted. */
        var accepted: Bundle? = null

        /**
         * Always reported valid, whether or not accept has run.
         */
        override fun isValid() = true

        override fun accept(options: Bundle?): Boolean {
            // Null options become an empty Bundle, so a non-null accepted marks acceptance even
            // without options.
            accepted = options ?: Bundle()
            return true
        }

        /**
         * Null, because a widget request carries no shortcut.
         */
        override fun getShortcutInfo(): ShortcutInfo? = null

        override fun getAppWidgetProviderInfo() = info

        override fun getExtras(): Bundle? = null
    }
}
