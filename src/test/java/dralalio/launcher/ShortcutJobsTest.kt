/*
 * Exercises the launcher's handling of app shortcuts under Robolectric, with the Mail sample app
 * installed. Dynamic and pinned shortcuts are fed in through ShadowLauncherApps, home is started,
 * and then both the Shortcut table and the visible home list are checked. The work is spread over
 * IO threads, the main looper and a one-second callback batch. So every step is followed by idle,
 * which polls until a condition holds, and every database read goes through io. FakePinRequest
 * plays the system's side of a pin confirmation. SystemLauncherApps, enabled per test, adds
 * pinned-only queries and real unpinning to the shadow.
 */
package dralalio.launcher

import android.app.Activity
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.IPinItemRequest
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.shortcut.AddItemActivity
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.ReflectionHelpers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * The launcher's work with app shortcuts: the shortcuts apps publish through LauncherApps are
 * stored in the Shortcut table when the home screen comes up (with shortcut host access only); a
 * pin request (CONFIRM_PIN_SHORTCUT) accepted in AddItemActivity puts the pinned shortcut on the
 * home list; pinned shortcuts follow what LauncherApps reports, also across a new start.
 */
@RunWith(RobolectricTestRunner::class)
// A phone's height, so that the whole home list of the sample apps fits on the screen.
@Config(qualifiers = "h800dp")
class ShortcutJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val mail = SampleApps.componentOf("Mail")
    /**
     * The shadow of the application's LauncherApps. Tests set host permission and add shortcuts on
     * it, mostly before home starts, because home reads them when it comes up.
     */
    private lateinit var launcherApps: ShadowLauncherApps

    @Before
    fun setUp() {
        // Mail is installed before each test, so that shortcuts have an app and an activity to
        // belong to.
        SampleApps.install(context, "Mail")
        launcherApps = shadowOf(context.getSystemService(LauncherApps::class.java))
    }

    @Test
    fun publishedShortcutsAreStoredWhenHomeStarts() {
        launcherApps.setHasShortcutHostPermission(true)
        // A dynamic shortcut that is not pinned: it is expected in the table but never on the home
        // list.
        launcherApps.addDynamicShortcut(shortcut("compose", "Compose"))

        val home = startHome()
        val dao = home.component.database.shortcutDao
        // Rows are stored off the main thread after home starts. The test waits for the first row
        // before reading by package, class and user serial.
        idle { io { dao.getAll() }.isNotEmpty() }
        val rows = io { dao.getByPackageAndClass(mail.packageName, mail.className, serial(home)) }

        assertEquals(listOf("compose"), rows.map { it.shortcutId })
        assertEquals("Compose", rows.single().label)
        // Published, not pinned: not on the home list.
        assertFalse("Compose" in screenTexts(home))
    }

    @Test
    fun withoutShortcutHostPermissionNothingIsStored() {
        // Host permission is refused, so the published shortcut must not reach the table.
        launcherApps.setHasShortcutHostPermission(false)
        launcherApps.addDynamicShortcut(shortcut("compose", "Compose"))

        val home = startHome()

        assertTrue(io { home.component.database.shortcutDao.getAll() }.isEmpty())
    }

    @Test
    fun acceptedPinRequestPutsTheShortcutOnTheHomeList() {
        launcherApps.setHasShortcutHostPermission(true)
        val home = startHome()
        // The callback does the system's part on accept: it marks the shortcut pinned and
        // publishes it again, which is how the launcher learns of the pin.
        val request = FakePinRequest(shortcut("inbox", "Inbox")) { info ->
            // What the system does on accept: the shortcut becomes pinned and the launcher hears
            // of it.
            info.addFlags(ShortcutInfo.FLAG_PINNED)
            launcherApps.addDynamicShortcut(info)
        }

        // The positive button accepts the request. The shortcut appears only after the republished
        // info has gone through the callbacks, hence the wait for its label.
        val activity = startPinRequest(request, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT)
        activity.findViewById<View>(R.id.button_positive).performClick()
        idle { "Inbox" in screenTexts(home) }

        assertTrue(request.accepted)
        val row = io { home.component.database.shortcutDao.findByTypeAndShortcutId(mail.packageName, "inbox", serial(home)) }!!
        assertEquals(2, row.flags and 2)
        assertTrue(screenTexts(home).toString(), "Inbox" in screenTexts(home))
    }

    @Test
    fun shortcutUnpinnedElsewhereLeavesTheHomeList() {
        launcherApps.setHasShortcutHostPermission(true)
        val home = startHome()
        // Pinned from the start, so the shortcut should join the home list as soon as the
        // callbacks report it.
        launcherApps.addDynamicShortcut(shortcut("inbox", "Inbox").apply { addFlags(ShortcutInfo.FLAG_PINNED) })
        idle { "Inbox" in screenTexts(home) }
        assertTrue(screenTexts(home).toString(), "Inbox" in screenTexts(home))

        // Unpinned outside the launcher: the app's shortcut is gone and LauncherApps says so.
        context.getSystemService(LauncherApps::class.java).pinShortcuts(mail.packageName, emptyList(), Process.myUserHandle())
        // Pinning an empty id list leaves Mail with no pinned shortcut. The shortcut must then
        // leave both the home list and the table, and the wait covers the callback batch.
        idle { "Inbox" !in screenTexts(home) }

        assertFalse(screenTexts(home).toString(), "Inbox" in screenTexts(home))
        assertTrue(io { home.component.database.shortcutDao.getAll() }.isEmpty())
    }

    @Test
    fun nextStartShowsPinnedShortcutsOnly() {
        launcherApps.setHasShortcutHostPermission(true)
        launcherApps.addDynamicShortcut(shortcut("compose", "Compose"))
        // One dynamic-only shortcut and one pinned shortcut. Both rows get stored, but after the
        // restart only the pinned one is expected on the home list.
        launcherApps.addDynamicShortcut(shortcut("inbox", "Inbox").apply { addFlags(ShortcutInfo.FLAG_PINNED) })
        val first = startHome()
        // Waits for both rows, so the restart begins with the table fully written.
        idle { io { first.component.database.shortcutDao.getAll() }.size == 2 }

        // The launcher's process ends and the launcher starts again.
        context.onTerminate()
        // A new HomeActivity after onTerminate is the fresh start. It must rebuild the list from
        // the stored rows and from what LauncherApps reports.
        val home = startHome()
        idle { "Inbox" in screenTexts(home) }
        val texts = screenTexts(home)

        assertTrue(texts.toString(), "Inbox" in texts)
        assertFalse(texts.toString(), "Compose" in texts)
    }

    @Test
    fun shortcutPinnedWhileTheLauncherWasAwayShowsOnTheNextStart() {
        launcherApps.setHasShortcutHostPermission(true)
        startHome()
        // The launcher is away while the shortcut gets pinned below, so only the next start can
        // find it.
        context.onTerminate()

        launcherApps.addDynamicShortcut(shortcut("inbox", "Inbox").apply { addFlags(ShortcutInfo.FLAG_PINNED) })
        val home = startHome()
        idle { "Inbox" in screenTexts(home) }

        assertTrue(screenTexts(home).toString(), "Inbox" in screenTexts(home))
    }

    /**
     * SystemLauncherApps replaces the shadow here, so that pinning from the menu sets the
     * shortcut's pinned flag and the callbacks report the change.
     */
    @Test
    @Config(shadows = [SystemLauncherApps::class])
    fun shortcutPickedFromTheAppsLongPressIsPinnedOnHome() {
        launcherApps.setHasShortcutHostPermission(true)
        launcherApps.addDynamicShortcut(shortcut("compose", "Compose"))
        val home = startHome()
        idle { io { home.component.database.shortcutDao.getAll() }.isNotEmpty() }

        // A long press on Mail's row opens a popup of its published shortcuts. The latest popup is
        // then read through ShadowPopupMenu.
        rowOf(home, mail.packageName).performLongClick()
        idle { ShadowPopupMenu.getLatestPopupMenu() != null }
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val items = (0 until popup.menu.size()).map { popup.menu.getItem(it) }
        val compose = items.single { it.title.toString() == "Compose" }
        // Calls the menu's listener directly with the Compose item, as a tap on that item would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(compose)
        idle { "Compose" in screenTexts(home) }

        assertTrue(screenTexts(home).toString(), "Compose" in screenTexts(home))
    }

    @Test
    @Config(shadows = [SystemLauncherApps::class])
    fun longPressOnAPinnedShortcutRemovesIt() {
        launcherApps.setHasShortcutHostPermission(true)
        val home = startHome()
        launcherApps.addDynamicShortcut(shortcut("inbox", "Inbox").apply { addFlags(ShortcutInfo.FLAG_PINNED) })
        idle { "Inbox" in screenTexts(home) }

        // A long press on the pinned shortcut's row asks for removal. Confirming with OK unpins it
        // through SystemLauncherApps.
        rowOf(home, "Inbox").performLongClick()
        idle { home.getString(R.string.dialog_remove_shortcut) in screenTexts(home) }
        click(home, home.getString(R.string.button_okay))
        // From here on only the home list's own views are searched for the label.
        val list = home.findViewById<View>(R.id.recycler_view)
        idle { "Inbox" !in screenTexts(home, list) }

        assertFalse(screenTexts(home, list).toString(), "Inbox" in screenTexts(home, list))
    }

    @Test
    fun legacyShortcutWithAResourceIconGetsThatIcon() {
        val home = startHome()
        // The icon resource carries the package and resource name of ic_link_24dp. The stored row
        // must keep that name and also hold icon bytes.
        val icon = Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_link_24dp)
        // An app asked to create a shortcut (request 5402) answers with its icon as a resource.
        val data = Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(Intent.ACTION_VIEW).setPackage(mail.packageName))
            .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Drafts").putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon)
        // Delivers the app's answer straight to home's onActivityResult, with RESULT_OK.
        shadowOf(home).callOnActivityResult(5402, Activity.RESULT_OK, data)
        idle { io { home.component.database.shortcutDao.getAll() }.isNotEmpty() }
        val row = io { home.component.database.shortcutDao.getAll() }.single()

        assertEquals(icon.resourceName, row.iconRes)
        assertTrue(row.iconBytes != null)
    }

    @Test
    fun sesamePromotionKeptDisabledIsNotShownAgain() {
        // Installs an app under the package and class that the promotion looks for, so home shows
        // the promotion after it starts.
        SampleApps.install(context, "Sesame", ComponentName("ninja.sesame.app.edge", "ninja.sesame.app.edge.Main"))
        val home = startHome()
        val promotion = home.getString(R.string.sesame_pro_promotion_title)
        idle { promotion in screenTexts(home) }

        var row = LauncherProcess.shownText(home.window.decorView, promotion)!!
        // Climbs from the title to the row that is a direct child of the RecyclerView, so the
        // search for More stays inside this prompt.
        while (row.parent !is RecyclerView) row = row.parent as View
        // The prompt's own "More" button opens the setup dialog.
        ArrayList<View>().also { row.findViewsWithText(it, home.getString(R.string.button_more), View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        // Choosing to keep it disabled must remove the prompt, and it must not come back.
        click(home, home.getString(R.string.button_keep_disabled))
        idle { promotion !in screenTexts(home) }

        assertFalse(screenTexts(home).toString(), promotion in screenTexts(home))
    }

    @Test
    fun legacyShortcutsKeepOnlyTheirOwnIntents() {
        launcherApps.setHasShortcutHostPermission(true)
        // The Mail app declares its shortcuts in its manifest: src/test/shortcutapp, linked by aapt.
        val apk = File("target/shortcutapp.apk")
        // aapt links Mail's manifest and resources against the framework resources at this path.
        // waitFor returns the process's exit code, which must be 0 before anything else runs.
        assertEquals(0, ProcessBuilder("aapt", "package", "-f", "-M", "src/test/shortcutapp/AndroidManifest.xml",
            "-S", "src/test/shortcutapp/res", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
            .inheritIO().start().waitFor())
        val own = context.resources
        // An AssetManager over the built APK gives Mail a Resources object with the app's own
        // display metrics and configuration.
        val resources = Resources(AssetManager().apply { addAssetPath(apk.absolutePath) }, own.displayMetrics, own.configuration)
        // Registered under Mail's package, so the package manager's resource lookups for Mail
        // return these.
        ShadowPackageManager.resources[mail.packageName] = resources
        // The meta-data points at the id of Mail's shortcuts XML in the built APK, which is where
        // manifest-declared shortcuts are read from.
        shadowOf(context.packageManager).addActivityIfNotPresent(mail).metaData = Bundle().apply {
            putInt("android.app.shortcuts", resources.getIdentifier("shortcuts", "xml", mail.packageName))
        }
        val home = startHome()

        // The "legacyshortcuts" command reads the app shortcuts from the apps' manifests.
        home.component.launcherScreen.openSearch(home.getHomeController())
        idle()
        // Typing the command into the search toolbar runs it. Its result is checked in the table,
        // not on screen.
        home.findViewById<EditText>(R.id.toolbar_text).setText("/legacyshortcuts")
        idle { io { home.component.database.shortcutDao.getAll() }.isNotEmpty() }
        val rows = io { home.component.database.shortcutDao.getAll() }

        assertEquals(listOf("inbox"), rows.map { it.shortcutId })
        // Launch intents are stored as intent URIs separated by newlines. Each one is parsed back,
        // and only a single ACTION_VIEW may remain.
        assertEquals(listOf(Intent.ACTION_VIEW), rows.single().launchIntents.split("\n").map { Intent.parseUri(it, 0).action })
    }

    @Test
    fun invalidPinRequestIsNotAccepted() {
        val home = startHome()
        // With valid = false the request reports itself invalid, and the accept callback does
        // nothing.
        val request = FakePinRequest(shortcut("inbox", "Inbox"), valid = false) {}

        val activity = startPinRequest(request, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT)
        activity.findViewById<View>(R.id.button_positive).performClick()
        idle()

        // An invalid request must not be accepted: the activity finishes and nothing is stored.
        assertFalse(request.accepted)
        assertTrue(activity.isFinishing)
        assertTrue(io { home.component.database.shortcutDao.getAll() }.isEmpty())
    }

    private fun startHome(): HomeActivity {
        // setup drives create, start and resume, and idle then lets the first load run.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
        return home
    }

    /**
     * Wraps the fake in a real LauncherApps.PinItemRequest and sends it to AddItemActivity inside
     * a confirm-pin intent, the same way the system would.
     */
    private fun startPinRequest(request: FakePinRequest, type: Int): AddItemActivity {
        val intent = Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)
            .setClass(context, AddItemActivity::class.java)
            .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, LauncherApps.PinItemRequest(request, type))
        val activity = Robolectric.buildActivity(AddItemActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Lets the IO work, the main looper and the shortcut callbacks' 1 s batching run: at least
     * 1.5 s, and on until [done] holds.
     */
    private fun idle(done: () -> Boolean = { true }) = LauncherProcess.idle(30, done)

    /**
     * Runs query on the IO dispatcher and blocks until it returns, so database reads stay off the
     * test's main thread.
     */
    private fun <T> io(query: () -> T): T = runBlocking(Dispatchers.IO) { query() }

    /**
     * The user serial that stored shortcut rows are keyed by, taken for the current process's
     * user.
     */
    private fun serial(home: HomeActivity) = home.component.userProfiles.serialOf(Process.myUserHandle())

    /**
     * Collects the non-blank texts of shown views only. isShown is false when the view or any of
     * its ancestors is hidden, so a hidden subtree is skipped whole.
     */
    private fun screenTexts(home: HomeActivity, root: View = home.window.decorView): List<String> {
        val texts = ArrayList<String>()
        fun collect(view: View) {
            if (!view.isShown) return
            if (view is android.widget.TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)
        return texts
    }

    /** The home list's row of the entry labelled [label] (an app's label is its package name here). */
    private fun rowOf(home: HomeActivity, label: String): View {
        // The position comes from the adapter's items, not from the views. indexOfFirst gives -1
        // when no entry has the label, so no view holder is found and the AssertionError below is
        // thrown. A row that is not bound also yields null.
        val list = home.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        val position = home.component.launcherScreen.adapter.getItems()
            .indexOfFirst { (it as? weather.EntryItem)?.entry?.getLabel()?.toString() == label }
        return list.findViewHolderForAdapterPosition(position)?.itemView
            ?: throw AssertionError("no row $label in " + screenTexts(home))
    }

    private fun click(home: HomeActivity, text: String) = LauncherProcess.click(home, text, 0)

    /**
     * Builds a Mail shortcut with a VIEW intent aimed at Mail.
     */
    private fun shortcut(id: String, label: String): ShortcutInfo {
        val info = ShortcutInfo.Builder(context, id)
            .setShortLabel(label)
            .setActivity(mail)
            .setIntent(Intent(Intent.ACTION_VIEW).setPackage(mail.packageName))
            .build()
        // The builder takes its package from the context it is given, so the field is overwritten
        // by reflection to make the shortcut Mail's.
        ReflectionHelpers.setField(info, "mPackageName", mail.packageName)
        // Every shortcut starts out dynamic, and tests add FLAG_PINNED themselves where they need
        // it.
        info.addFlags(ShortcutInfo.FLAG_DYNAMIC)
        return info
    }

    /** The system's side of a pin request, as LauncherApps.PinItemRequest reads it. */
    private class FakePinRequest(
        private val info: ShortcutInfo,
        private val valid: Boolean = true,
        private val onAccept: (ShortcutInfo) -> Unit,
    ) : IPinItemRequest.Stub() {
        /**
         * Set by accept, so that tests can tell whether AddItemActivity accepted the request.
         */
        var accepted = false

        override fun isValid() = valid

        /**
         * Records the acceptance, runs the system-side callback with the shortcut, and reports
         * success.
         */
        override fun accept(options: Bundle?): Boolean {
            accepted = true
            onAccept(info)
            return true
        }

        override fun getShortcutInfo() = info

        /**
         * No widget info and no extras: this class serves shortcut requests only.
         */
        override fun getAppWidgetProviderInfo(): AppWidgetProviderInfo? = null

        override fun getExtras(): Bundle? = null
    }
}

/**
 * Robolectric's LauncherApps with the system's pinning: a query for pinned shortcuts only, and
 * pinShortcuts, which pins the package's shortcuts named there and unpins its others before the
 * callbacks hear of the change.
 */
@Implements(LauncherApps::class)
class SystemLauncherApps : ShadowLauncherApps() {
    /**
     * A query that already matches dynamic shortcuts passes through unchanged. Any other query
     * gets the dynamic flag added and its result cut down to the pinned shortcuts. setQueryFlags
     * changes the caller's own query object.
     */
    @Implementation
    override fun getShortcuts(query: LauncherApps.ShortcutQuery, user: UserHandle): List<ShortcutInfo>? {
        val flags = ReflectionHelpers.getField<Int>(query, "mQueryFlags")
        if (flags and LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC != 0) return super.getShortcuts(query, user)
        query.setQueryFlags(flags or LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC)
        return super.getShortcuts(query, user)?.filter { it.isPinned }
    }

    /**
     * Sets or clears the pinned flag on each of the package's shortcuts, depending on whether its
     * id is listed. Then every id goes to Robolectric, so no shortcut is dropped and the callbacks
     * still fire. For example, Mail with inbox pinned and an empty id list leaves inbox unpinned.
     */
    @Implementation
    override fun pinShortcuts(packageName: String, shortcutIds: List<String>, user: UserHandle) {
        val all = getShortcuts(LauncherApps.ShortcutQuery().setQueryFlags(3), user)!!
        for (info in all.filter { it.`package` == packageName }) {
            if (info.id in shortcutIds) info.addFlags(ShortcutInfo.FLAG_PINNED) else info.clearFlags(ShortcutInfo.FLAG_PINNED)
        }
        // Robolectric's own pinShortcuts keeps the shortcuts it is given and tells the callbacks.
        super.pinShortcuts(packageName, all.map { it.id }, user)
    }
}
