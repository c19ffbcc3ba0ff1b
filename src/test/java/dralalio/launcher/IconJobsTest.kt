package dralalio.launcher

import androidx.work.WorkManager
import androidx.work.WorkInfo
import dralalio.launcher.util.IconUploadScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.icon.ApplyIconPackActivity
import dralalio.launcher.icon.IconPackInfo
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Icon packs, custom icons and fonts, driven through the started launcher: an installed icon pack
 * is offered in the picker and choosing it loads its appfilter, an uninstalled pack is dropped,
 * the apply-icon-pack screen, and the font chooser changing the home list's typeface.
 */
@RunWith(RobolectricTestRunner::class)
class IconJobsTest {
    private val samples = listOf("Calendar", "Mail")

    /** Installs an icon-pack app: it answers the ADW theme action, as icon packs do. */
    private fun installIconPack() {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val component = ComponentName(PACK, "$PACK.Themes")
        packageManager.addActivityIfNotPresent(component).apply {
            nonLocalizedLabel = PACK_LABEL
            applicationInfo.nonLocalizedLabel = PACK_LABEL
        }
        packageManager.addIntentFilterForActivity(component, IntentFilter("org.adw.launcher.THEMES"))
    }

    private fun startHome(): HomeActivity {
        val context = RuntimeEnvironment.getApplication()
        samples.forEach { SampleApps.install(context, it) }
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val t0 = System.currentTimeMillis()
        while (samples.any { homeRow(activity, it) == null } && System.currentTimeMillis() - t0 < 15000) settle()
        return activity
    }

    /**
     * The label of the home list's row for [label], with the list laid out as on a phone. (A row
     * may show the package name until the app's label has loaded.)
     */
    private fun homeRow(activity: HomeActivity, label: String): TextView? {
        val list = activity.findViewById<View>(R.id.recycler_view)
        list.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        )
        list.layout(0, 0, 1080, 4000)
        return textView(list, label) ?: textView(list, SampleApps.componentOf(label).packageName)
    }

    private fun component(): LauncherImpl = LauncherApplication.getOrCreateComponent(RuntimeEnvironment.getApplication())

    /** Lets background work finish and the main looper run what it posted, with its delays. */
    private fun settle() = repeat(20) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun textView(view: View, text: String): TextView? {
        if (view is TextView && view.text.toString() == text && view.visibility == View.VISIBLE) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) textView(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the row that shows [text]: the nearest view around the text that takes clicks. */
    private fun tap(activity: HomeActivity, text: String) {
        var view: View? = textView(activity.window.decorView, text) ?: throw AssertionError("nothing shows $text")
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

        component.iconManager.showIconPackPicker()
        settle()
        tap(activity, PACK_LABEL)

        assertEquals(PACK, component.iconLoader.getIconPackPackage())
        assertEquals(PACK_LABEL, component.iconManager.getIconPackLabel())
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
        component.iconLoader.setIconPack(component, IconPackInfo(PACK, PACK_LABEL))
        settle()

        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.clearIntentFilterForActivity(ComponentName(PACK, "$PACK.Themes"))
        packageManager.removePackage(PACK)
        assertNull(component.iconLoader.resolveIconSpec(PACK))
        component.iconManager.showIconPackPicker()
        settle()
        assertNull(component.iconLoader.getIconPackPackage())
    }

    @Test
    fun applyIconPackScreenShowsThePackAndClosesForAMissingOne() {
        installIconPack()
        startHome()
        val intent = Intent(RuntimeEnvironment.getApplication(), ApplyIconPackActivity::class.java)
        val screen = Robolectric.buildActivity(ApplyIconPackActivity::class.java, Intent(intent).putExtra("packageName", PACK)).setup().get()
        settle()
        assertFalse(screen.isFinishing)
        assertEquals(PACK_LABEL, screen.findViewById<TextView>(R.id.content_text_view).text.toString())
        assertEquals(screen.getString(R.string.icon_pack_apply), screen.findViewById<TextView>(R.id.header_text_view).text.toString())

        val missing = Robolectric.buildActivity(ApplyIconPackActivity::class.java, Intent(intent).putExtra("packageName", "com.example.gone")).setup().get()
        assertTrue(missing.isFinishing)
        val noExtra = Robolectric.buildActivity(ApplyIconPackActivity::class.java, intent).setup().get()
        assertTrue(noExtra.isFinishing)
    }

    @Test
    fun choosingTheSystemFontChangesTheHomeListTypeface() {
        val home = startHome()
        // The default font set: the rows' labels are in Work Sans.
        assertEquals(ResourcesCompat.getFont(home, R.font.work_sans), homeRow(home, "Mail")!!.typeface)

        home.component.textManager.openFontPicker(home)
        settle()
        tap(home, home.getString(R.string.font_name_system))
        settle()

        val restarted = startHome()
        assertEquals(Typeface.DEFAULT, homeRow(restarted, "Mail")!!.typeface)
        assertEquals(home.getString(R.string.font_name_system), component().textManager.getFontDisplayName())
    }

    private companion object {
        const val PACK = "com.example.iconpack"
        const val PACK_LABEL = "Glyph Icons"
    }

    @Test
    fun theDeferredIconUploadIsScheduledOnceAsOneUniqueWork() {
        startHome()
        val context = RuntimeEnvironment.getApplication()
        IconUploadScheduler.schedule(context)
        IconUploadScheduler.schedule(context)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("CustomIconUploadWork.OneTime").get()
        assertEquals(1, work.size)
        assertEquals(WorkInfo.State.ENQUEUED, work[0].state)
    }
}
