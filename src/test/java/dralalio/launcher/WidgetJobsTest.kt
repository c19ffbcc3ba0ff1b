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
import android.widget.TextView
import dralalio.launcher.shortcut.AddItemActivity
import dralalio.launcher.ui.HomeActivity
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
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Adding a widget to the home screen: a pin request for an app widget (CONFIRM_PIN_APPWIDGET),
 * confirmed in AddItemActivity, binds a widget id through the launcher's AppWidgetHost, stores the
 * widget in the Widget table and hands the id back to the requesting app.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val provider = ComponentName("com.example.mail", "com.example.mail.InboxWidget")

    @Before
    fun setUp() {
        SampleApps.install(context, "Mail")
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(providerInfo())
    }

    @Test
    fun confirmedWidgetRequestStoresTheWidget() {
        shadowOf(AppWidgetManager.getInstance(context)).setAllowedToBindAppWidgets(true)
        val home = startHome()
        val request = FakeWidgetRequest(providerInfo())

        confirm(home, startPinRequest(request))
        idle { request.accepted != null }

        val component = home.component
        val row = runBlocking(Dispatchers.IO) { component.database.widgetDao.getAll() }.single()
        assertEquals(provider, row.appInfo)
        assertEquals("Inbox", row.label)
        assertEquals(row.widgetId, request.accepted!!.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID))
        assertEquals(listOf(row.id), component.preferenceHelper.getWidgets().map { it.itemInfo.id })
    }

    @Test
    fun removedWidgetLeavesTheHomeScreen() {
        shadowOf(AppWidgetManager.getInstance(context)).setAllowedToBindAppWidgets(true)
        val home = startHome()
        val request = FakeWidgetRequest(providerInfo())
        confirm(home, startPinRequest(request))
        idle { request.accepted != null }
        val component = home.component

        // The item's remove entry, confirmed.
        component.preferenceHelper.getWidgets().single().onActivate(component)
        idle()
        click(home, context.getString(R.string.button_okay))
        idle { component.preferenceHelper.getWidgets().isEmpty() }

        assertTrue(component.preferenceHelper.getWidgets().isEmpty())
        assertTrue(runBlocking(Dispatchers.IO) { component.database.widgetDao.getAll() }.isEmpty())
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
        assertEquals(provider, bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, ComponentName::class.java))
        assertTrue(runBlocking(Dispatchers.IO) { home.component.database.widgetDao.getAll() }.isEmpty())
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

    private fun startHome(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
        return home
    }

    private fun startPinRequest(request: FakeWidgetRequest): AddItemActivity {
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

    /** Lets the IO work and the main looper run: at least 1 s, and on until [done] holds (15 s at most). */
    private fun idle(done: () -> Boolean = { true }) {
        for (i in 0 until 300) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (i >= 20 && done()) return
        }
    }

    /** Clicks the shown view whose text is [text], once it is there. */
    private fun click(activity: android.app.Activity, text: String) {
        fun find(view: View): View? {
            if (!view.isShown) return null
            if (view is TextView && view.text.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        idle { find(activity.window.decorView) != null }
        val button = find(activity.window.decorView) ?: throw AssertionError("no button '$text'")
        button.performClick()
    }

    private fun providerInfo() = AppWidgetProviderInfo().apply {
        provider = this@WidgetJobsTest.provider
        minHeight = 100
        providerInfo = ActivityInfo().apply {
            packageName = provider.packageName
            name = provider.className
            nonLocalizedLabel = "Inbox"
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

        override fun isValid() = true

        override fun accept(options: Bundle?): Boolean {
            accepted = options ?: Bundle()
            return true
        }

        override fun getShortcutInfo(): ShortcutInfo? = null

        override fun getAppWidgetProviderInfo() = info

        override fun getExtras(): Bundle? = null
    }
}
