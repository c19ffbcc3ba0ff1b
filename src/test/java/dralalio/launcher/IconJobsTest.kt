/*
 * Tests icon packs, custom icons and fonts by driving the real launcher under Robolectric. Each
 * test installs sample apps, and sometimes an icon-pack app, into the shadow package manager,
 * starts HomeActivity, then acts through the launcher's component and by tapping visible views.
 * Results are read back from the database's stored icon bytes, the icon DAO's uploadable rows,
 * preferences and view typefaces. Loading and storing run in the background, so each action is
 * followed by settle or until, which sleep for worker threads and advance the main looper;
 * assertions come only after those waits.
 */
package dralalio.launcher

import androidx.work.WorkManager
import androidx.work.WorkInfo
import dralalio.launcher.util.IconUploadScheduler
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import dralalio.launcher.backend.icons.CustomIconServerStandIn
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.icon.ApplyIconPackActivity
import dralalio.launcher.icon.IconPackInfo
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration

/**
 * Icon packs, custom icons and fonts, driven through the started launcher: an installed icon pack
 * is offered in the picker and choosing it loads its appfilter, an uninstalled pack is dropped,
 * the apply-icon-pack screen, the font chooser changing the home list's typeface, a chosen pack and
 * shape reaching the app icons, picked custom icons reaching the backend, and hybrid font mode.
 */
@RunWith(RobolectricTestRunner::class)
class IconJobsTest {
    /**
     * The apps installed before every home start; startHome waits until each of them has a row in
     * the home list.
     */
    private val samples = listOf("Calendar", "Mail")

    /** Installs an icon-pack app: it answers the ADW theme action, as icon packs do. */
    private fun installIconPack() {
        // The activity and its intent filter are registered separately: the filter on this
        // component is what lets a query for the theme action find the pack, and both the activity
        // and the application label are set, so the pack shows PACK_LABEL whichever label is read.
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val component = ComponentName(PACK, "$PACK.Themes")
        packageManager.addActivityIfNotPresent(component).apply {
            nonLocalizedLabel = PACK_LABEL
            applicationInfo.nonLocalizedLabel = PACK_LABEL
        }
        packageManager.addIntentFilterForActivity(component, IntentFilter("org.adw.launcher.THEMES"))
    }

    /**
     * Installs the icon-pack app with its resources, linked by aapt from src/test/iconpack: its
     * appfilter gives Calendar the red cal_glyph, its drawable list offers cal_glyph and mail_glyph.
     */
    private fun installIconPackWithResources() {
        installIconPack()
        // aapt must be on the path and the framework resources at the given path; a non-zero exit
        // code fails the test at the assertEquals below, before any resources are wired.
        val apk = File("target/iconpack.apk")
        val aapt = ProcessBuilder(
            "aapt", "package", "-f", "-M", "src/test/iconpack/AndroidManifest.xml", "-S", "src/test/iconpack/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path
        ).inheritIO().start()
        assertEquals(0, aapt.waitFor())
        // An AssetManager over the linked apk, wrapped in Resources with the app's own display
        // metrics and configuration, is put under PACK in ShadowPackageManager.resources, so
        // resource lookups for that package answer from the apk and the pack's appfilter and
        // drawables resolve.
        val assets = AssetManager()
        assets.addAssetPath(apk.absolutePath)
        val own = RuntimeEnvironment.getApplication().resources
        ShadowPackageManager.resources[PACK] = Resources(assets, own.displayMetrics, own.configuration)
    }

    /** The icon stored in the row of the app [label]. */
    private fun storedIcon(label: String): Bitmap {
        // The row is matched by package name, so each sample app needs its own package; first
        // throws NoSuchElementException while no row has it.
        val packageName = SampleApps.componentOf(label).packageName
        // The DAO read runs on an IO thread while the test thread blocks for its result.
        val row = runBlocking(Dispatchers.IO) { component().database.appDao.all.first { it.packageName() == packageName } }
        return BitmapFactory.decodeByteArray(row.icon(), 0, row.icon().size)
    }

    /** The share of the icon's pixels that are mostly opaque: the area of its shape. */
    private fun opaqueShare(icon: Bitmap): Double {
        // Counts pixels with alpha above 127, more than half opaque, over all pixels: a full
        // square gives 1.0, a circle filling its square about 0.785 (pi/4), the value the shape
        // assertions compare against.
        val pixels = IntArray(icon.width * icon.height)
        icon.getPixels(pixels, 0, icon.width, 0, 0, icon.width, icon.height)
        return pixels.count { Color.alpha(it) > 127 }.toDouble() / pixels.size
    }

    /** Settles until [done] holds, for at most 15 s. */
    private fun until(done: () -> Boolean) {
        // Running out of time does not fail here; the assertion after each call does. Each settle
        // takes about a second, so done is checked roughly once a second.
        val t0 = System.currentTimeMillis()
        while (!done() && System.currentTimeMillis() - t0 < 15000) settle()
    }

    /**
     * The controller can be passed in, so a test keeps a handle on the same activity to restart it
     * later.
     */
    private fun startHome(controller: ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java)): HomeActivity {
        val context = RuntimeEnvironment.getApplication()
        // Apps are installed before setup, so the launcher's first query of the package manager
        // already finds them.
        samples.forEach { SampleApps.install(context, it) }
        val activity = controller.setup().get()
        val t0 = System.currentTimeMillis()
        while (samples.any { homeRow(activity, it) == null } && System.currentTimeMillis() - t0 < 15000) settle()
        return activity
    }

    /**
     * The label of the home list's row for [label], with the list laid out as on a phone. (A row
     * may show the package name until the app's label has loaded.)
     */
    private fun homeRow(activity: HomeActivity, label: String): TextView? {
        // RecyclerView only creates row views during layout, and nothing lays this window out;
        // measuring and laying out at 1080 by 4000 pixels binds as many rows as fit, so the sample
        // rows exist to be searched.
        val list = activity.findViewById<View>(R.id.recycler_view)
        list.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        )
        list.layout(0, 0, 1080, 4000)
        return textView(list, label) ?: textView(list, SampleApps.componentOf(label).packageName)
    }

    /**
     * Each call asks LauncherApplication for its component; the tests use it to read and drive the
     * state the home screen shows.
     */
    private fun component(): LauncherImpl = LauncherApplication.getOrCreateComponent(RuntimeEnvironment.getApplication())

    /** Lets background work finish and the main looper run what it posted, with its delays. */
    private fun settle() = repeat(20) {
        // Each of 20 rounds sleeps 50 ms of wall time for worker threads, then moves the main
        // looper's clock 50 ms and runs what falls due, so one settle gives about a second of
        // each.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun textView(view: View, text: String): TextView? {
        // Only the view's own visibility is checked, not its parents', and the first match in
        // child order wins.
        if (view is TextView && view.text.toString() == text && view.visibility == View.VISIBLE) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) textView(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the row that shows [text]: the nearest view around the text that takes clicks. */
    private fun tap(activity: Activity, text: String) {
        // Throws at once when nothing shows the text; the search starts at the activity window's
        // decor view.
        var view: View? = textView(activity.window.decorView, text) ?: throw AssertionError("nothing shows $text")
        // Climbs from the label to the first ancestor with an OnClickListener; if there is none,
        // view ends null and the assertion below fails.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        assertNotNull("no tappable row around $text", view)
        view!!.performClick()
        settle()
    }

    @Test
    fun anInstalledIconPackIsOfferedAndChoosingItLoadsIt() {
        installIconPack()
        val activity = startHome()
        val component = component()

        // The picker lists the installed packs; tapping the row labelled PACK_LABEL chooses the
        // pack registered by installIconPack.
        component.iconPackManager.showIconPackPicker()
        settle()
        tap(activity, PACK_LABEL)

        assertEquals(PACK, component.iconLoader.getIconPackPackage())
        assertEquals(PACK_LABEL, component.iconPackManager.getIconPackLabel())
        // The pack's appfilter is read through the pack's own resources.
        val spec = component.iconLoader.loadIconSpec()
        assertNotNull("the chosen pack's appfilter was not loaded", spec)
        assertEquals(PACK, spec!!.getPackageName())
    }

    @Test
    fun aChosenPackThatIsUninstalledIsDroppedAndAnUnknownPackLoadsNothing() {
        installIconPack()
        startHome()
        val component = component()
        // The pack is set straight through the loader rather than the picker, and settled, before
        // the package goes away.
        component.iconLoader.setIconPack(component, IconPackInfo(PACK, PACK_LABEL))
        settle()

        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // The intent filter is cleared as well as the package removed, so the pack neither
        // resolves nor turns up in a theme-action query.
        packageManager.clearIntentFilterForActivity(ComponentName(PACK, "$PACK.Themes"))
        packageManager.removePackage(PACK)
        assertNull(component.iconLoader.resolveIconSpec(PACK))
        // Reopening the picker is the step after which the stored choice is expected to be gone:
        // the loader then reports no pack.
        component.iconPackManager.showIconPackPicker()
        settle()
        assertNull(component.iconLoader.getIconPackPackage())
    }

    @Test
    fun applyIconPackScreenShowsThePackAndClosesForAMissingOne() {
        installIconPack()
        startHome()
        // The base intent carries no extra; each screen gets a copy, so the last build can reuse
        // it without a package name.
        val intent = Intent(RuntimeEnvironment.getApplication(), ApplyIconPackActivity::class.java)
        val screen = Robolectric.buildActivity(ApplyIconPackActivity::class.java, Intent(intent).putExtra("packageName", PACK)).setup().get()
        settle()
        // With an installed pack the screen stays open and shows the pack's label, the apply
        // header and the apply button.
        assertFalse(screen.isFinishing)
        assertEquals(PACK_LABEL, screen.findViewById<TextView>(R.id.content_text_view).text.toString())
        assertEquals(screen.getString(R.string.icon_pack_apply), screen.findViewById<TextView>(R.id.header_text_view).text.toString())
        assertEquals(screen.getString(R.string.button_apply), screen.findViewById<TextView>(R.id.button_positive).text.toString())

        val missing = Robolectric.buildActivity(ApplyIconPackActivity::class.java, Intent(intent).putExtra("packageName", "com.example.gone")).setup().get()
        // An unknown package, or no package extra at all, makes the screen finish during setup.
        assertTrue(missing.isFinishing)
        val noExtra = Robolectric.buildActivity(ApplyIconPackActivity::class.java, intent).setup().get()
        assertTrue(noExtra.isFinishing)
    }

    @Test
    fun choosingTheSystemFontInSettingsChangesTheHomeListTypeface() {
        // startHome runs on this controller, so the same activity can be restarted after settings
        // closes.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).also { startHome(it) }
        val home = controller.get()
        // The default font set: the rows' labels are in Work Sans.
        assertEquals(ResourcesCompat.getFont(home, R.font.work_sans), homeRow(home, "Mail")!!.typeface)

        // Settings → Font → System, then Back: home shows the rows in the new font.
        val settings = LauncherProcess.openSettings(controller)
        tap(settings.get(), home.getString(R.string.pref_font))
        tap(settings.get(), home.getString(R.string.font_name_system))
        settings.get().onBackPressed()
        // Settings is paused and stopped, then home restarted and resumed, the order the system
        // uses on Back; the new typeface is expected only once home has resumed.
        settings.pause().stop()
        controller.restart().resume()
        settle()
        assertEquals(Typeface.DEFAULT, homeRow(controller.get(), "Mail")!!.typeface)
        assertEquals(home.getString(R.string.font_name_system), component().fontManager.getFontDisplayName())
    }

    /**
     * PACK is the icon-pack package every test installs; PACK_LABEL is its label in the picker and
     * on the apply screen.
     */
    private companion object {
        const val PACK = "com.example.iconpack"
        const val PACK_LABEL = "Glyph Icons"
    }

    @Test
    fun theDeferredIconUploadIsScheduledOnceAsOneUniqueWork() {
        startHome()
        val context = RuntimeEnvironment.getApplication()
        // Scheduling twice must not add a second entry: the unique work name keeps one entry,
        // still waiting to run.
        IconUploadScheduler.schedule(context)
        IconUploadScheduler.schedule(context)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("CustomIconUploadWork.OneTime").get()
        assertEquals(1, work.size)
        assertEquals(WorkInfo.State.ENQUEUED, work[0].state)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aChosenPackAndShapeReachTheAppIcons() {
        installIconPackWithResources()
        val activity = startHome()
        val component = component()
        // Mail's icon is saved before any pack is chosen, to compare against once the pack is
        // applied.
        val mail = storedIcon("Mail")

        component.iconPackManager.showIconPackPicker()
        settle()
        tap(activity, PACK_LABEL)
        // Waits until Calendar's centre pixel is the red glyph; if that never happens, the
        // assertions below fail.
        until { storedIcon("Calendar").let { it.getPixel(it.width / 2, it.height / 2) } == Color.RED }
        // Calendar shows the pack's red glyph, in the default squircle: the glyph's square corner
        // is cut off. Mail, which the pack does not cover, keeps its own icon.
        val calendar = storedIcon("Calendar")
        assertEquals(Color.RED, calendar.getPixel(calendar.width / 2, calendar.height / 2))
        // Pixel (1, 1) sits in the corner the squircle cuts off, so its alpha is 0; sameAs
        // compares Mail's pixels with the bitmap saved earlier.
        assertEquals(0, Color.alpha(calendar.getPixel(1, 1)))
        assertTrue(mail.sameAs(storedIcon("Mail")))

        component.iconLoader.showShapeDialog(component)
        settle()
        tap(activity, activity.getString(R.string.icon_shape_circle))
        // Closing the sheet applies the choice.
        activity.onBackPressed()
        // A circle covers less than the squircle, so waiting for a smaller share waits for the new
        // shape; pi/4 is about 0.785, and 0.03 allows for edge pixels.
        until { opaqueShare(storedIcon("Calendar")) < opaqueShare(calendar) }
        // A circle covers a quarter pi of its square.
        assertEquals(Math.PI / 4, opaqueShare(storedIcon("Calendar")), 0.03)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedCustomIconsAreStoredAndUploadedToTheBackend() {
        installIconPackWithResources()
        val activity = startHome()
        val component = component()
        // Both default icons are saved before editing, so each change can be told apart from them.
        val calendar = storedIcon("Calendar")
        val mail = storedIcon("Mail")
        for ((app, glyph) in listOf("Calendar" to "Cal Glyph", "Mail" to "Mail Glyph")) {
            // Long press on the app's row → Edit icon → the pack → the glyph.
            editIcon(activity, app)
            tap(activity, PACK_LABEL)
            // The glyph list loads in the background; tap needs its row to be shown first.
            until { textView(activity.window.decorView, glyph) != null }
            tap(activity, glyph)
            // Mail is checked right after Calendar's edit, when only Calendar may have changed.
            if (app == "Calendar") {
                until { !storedIcon("Calendar").sameAs(calendar) }
                assertFalse(storedIcon("Calendar").sameAs(calendar))
                assertTrue(storedIcon("Mail").sameAs(mail))
            }
        }
        val dao = component.database.getIconDao()
        // Each picked custom icon adds an uploadable row; this waits for both.
        until { runBlocking(Dispatchers.IO) { dao.uploadables }.size == 2 }
        // Each row holds the pack's package and the drawable's name in their own columns.
        assertEquals(
            setOf(PACK to "cal_glyph", PACK to "mail_glyph"),
            runBlocking(Dispatchers.IO) { dao.uploadables }.map { it.iconIppn to it.iconResourceName }.toSet()
        )

        // use closes the server when the block ends, even when an assertion inside fails.
        CustomIconServerStandIn.start().use { server ->
            component.launcherScreen.openSearch(activity.getHomeController())
            settle()
            // Typing /uploadicons into the search field starts the upload; the wait ends when the
            // server holds two bodies and no row is left to upload.
            activity.findViewById<EditText>(R.id.toolbar_text).setText("/uploadicons")
            until { server.received.size == 2 && runBlocking(Dispatchers.IO) { dao.uploadables }.isEmpty() }
            // Each expected body holds the app's package and class, the pack's package and the
            // glyph name, and ~none~ for launcherIPPN, since no launcher-wide pack was chosen in
            // this test. Sets are compared, so send order does not matter.
            val sent = listOf("Calendar" to "cal_glyph", "Mail" to "mail_glyph").map { (app, glyph) ->
                val name = SampleApps.componentOf(app)
                """{"appPackageName":"${name.packageName}","appClassName":"${name.className}","iconIPPN":"$PACK",""" +
                    """"iconResourceName":"$glyph","launcherIPPN":"~none~"}"""
            }
            assertEquals(sent.toSet(), server.received.toSet())
            // Both rows count as sent.
            assertTrue(runBlocking(Dispatchers.IO) { dao.uploadables }.isEmpty())
        }

        // A new shape reaches the custom icons: a circle covers a quarter pi of its square.
        component.iconLoader.showShapeDialog(component)
        settle()
        tap(activity, activity.getString(R.string.icon_shape_circle))
        activity.onBackPressed()
        // The custom icons are re-shaped too: the wait ends when Calendar's opaque share is within
        // 0.03 of pi/4.
        until { Math.abs(opaqueShare(storedIcon("Calendar")) - Math.PI / 4) < 0.03 }
        assertEquals(Math.PI / 4, opaqueShare(storedIcon("Calendar")), 0.03)
    }

    /** Long press on the app's row, then Edit icon: the icon pack picker for the app. */
    private fun editIcon(activity: HomeActivity, app: String) {
        (homeRow(activity, app)!!.parent as View).performLongClick()
        settle()
        // The long press opens a PopupMenu; the shadow's latest one is that row's options menu.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The item is found by its title; first throws if the menu has no edit-icon item.
        val edit = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == activity.getString(R.string.app_options_edit_icon) }
        // The menu is not clicked through views: its listener is called with the item directly, as
        // a tap on it would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(edit)
        settle()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anAppWithACustomIconIsOfferedAReset() {
        installIconPackWithResources()
        val activity = startHome()
        val calendar = storedIcon("Calendar")
        val reset = activity.getString(R.string.edit_reset_icon)
        editIcon(activity, "Calendar")
        // Before the app has a custom icon, its picker shows no reset entry.
        assertNull(textView(activity.window.decorView, reset))
        tap(activity, PACK_LABEL)
        until { textView(activity.window.decorView, "Cal Glyph") != null }
        tap(activity, "Cal Glyph")
        until { !storedIcon("Calendar").sameAs(calendar) }

        // The app, shown on the home screen, now has a custom icon: its picker offers the reset.
        editIcon(activity, "Calendar")
        tap(activity, reset)
        // Reset brings back exactly the pixels of the icon saved before editing.
        until { storedIcon("Calendar").sameAs(calendar) }
        assertTrue(storedIcon("Calendar").sameAs(calendar))
    }

    @Test
    fun hybridFontModeTogglesOnceWithoutALoop() {
        val (home, component) = LauncherProcess.start()
        // A custom font added earlier: custom fonts are a pro feature, and the test gives the paid
        // state itself.
        component.purchaseHelper.setPurchaseStatus(PurchaseFlags(true, false, false, false, true))
        // copyTo fails if the file already exists. The picker lists this file as Glyph 2 Sans 3,
        // with spaces where the name switches between letters and digits, and that is the text
        // tapped.
        val fonts = File(RuntimeEnvironment.getApplication().filesDir, "fonts").apply { mkdirs() }
        File("src/main/res/font/work_sans.ttf").copyTo(File(fonts, "Glyph2Sans3.ttf"))
        component.fontManager.openFontPicker(home.get())
        settle()
        tap(home.get(), "Glyph 2 Sans 3")
        settle()

        // The chosen custom font's row opens hybrid mode, which is on until turned off.
        component.fontManager.openFontPicker(home.get())
        settle()
        tap(home.get(), "Glyph 2 Sans 3")
        // Tapping the chosen custom font again opens a dialog whose checkbox shows hybrid mode,
        // and it starts checked.
        val box = home.get().findViewById<CheckBox>(R.id.dialog_checkbox)
        assertTrue(box.isChecked)
        // Unchecking turns hybrid mode off and re-creates the home activity.
        box.performClick()
        settle()

        // The home screen was re-created once for the change, and stays.
        val recreated = home.get()
        // The activity present after the first settle is kept; a further settle must leave the
        // same instance, so the change caused no more re-creations.
        settle()
        assertSame(recreated, home.get())
        // The preference defaults to true here, so false means the off value was stored.
        assertFalse(component.preferences.getBoolean("dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE", true))
        assertFalse(recreated.findViewById<CheckBox>(R.id.dialog_checkbox).isChecked)
    }
}
