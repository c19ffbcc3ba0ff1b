/*
 * Starts HomeActivity under Robolectric and drives package events through the shadowed package
 * manager and LauncherApps. It checks the home list by collecting the texts shown in its
 * RecyclerView. Each test installs sample apps, starts the activity, then alternates a package
 * change with settle(), which lets background work run and drains the main looper, before
 * asserting. One test also reads the app table directly and boots a second BootManager over the
 * same database, to show that the saved rows are what a restart loads.
 */
package dralalio.launcher

import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.common.collect.Multimap
import dralalio.launcher.core.BootManager
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * The apps model and its database: apps installed, removed or suspended while the launcher runs
 * reach the home list, and the rows the first start saves are what the next start reads.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppModelJobsTest {
    /**
     * This is the application that SampleApps installs into and the launcher runs in, so both see
     * the same shadowed package state.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun appsInstalledAndRemovedWhileRunningComeAndGoFromTheHomeList() {
        SampleApps.install(context, "Calendar")
        // setup() takes the activity through create, start and resume. The list fills only after
        // background work, so settle() must run before any check.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        settle()

        SampleApps.install(context, "Notes")
        settle()
        assertTrue(homeTexts(home).toString(), "Notes" in homeTexts(home))
        // The id is taken while Notes is first installed, to compare with the id after it is
        // reinstalled.
        val notesId = idOf("com.example.notes")

        uninstall("Notes")
        settle()
        assertFalse(homeTexts(home).toString(), "Notes" in homeTexts(home))
        assertTrue(homeTexts(home).toString(), "Calendar" in homeTexts(home))

        // The removed app's row was kept, so installing it again brings it back in its old place.
        SampleApps.install(context, "Notes")
        settle()
        assertTrue(homeTexts(home).toString(), "Notes" in homeTexts(home))
        // Equal ids show that the reinstall reused the kept row instead of inserting a new one.
        assertEquals(notesId, idOf("com.example.notes"))
    }

    @Test
    fun theNextStartReadsTheAppRowsTheFirstStartSaved() {
        listOf("Calendar", "Mail").forEach { SampleApps.install(context, it) }
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        settle()
        val first = LauncherApplication.getOrCreateComponent(context)
        // The DAO is read on Dispatchers.IO inside runBlocking, so the query runs off the test's
        // main thread while the test still waits for the result.
        val saved = runBlocking(Dispatchers.IO) { first.database.appDao.all.map { it.packageName() } }
        assertTrue(saved.toString(), saved.containsAll(listOf("com.example.calendar", "com.example.mail")))

        // The first start marked the setup done, so the next start builds no rows of its own: its
        // model is what the boot path's database snapshot read.
        assertEquals(1, BootManager.getBootState(first.preferences))
        // A second start over the same preferences and database. Its apps are sorted before
        // comparing, so only the set of saved packages is checked, not the order the boot lists
        // them in.
        val second = BootManager(context).finishOnMainThread()
        val apps = second.launcherModel.collectApps().map { it.componentInfo.packageName }
        assertEquals(listOf("com.example.calendar", "com.example.mail"), apps.sorted())
        // Not disposed: that would close the database the running start still uses.
        second.cancel()
    }

    @Test
    fun aSuspendedAppLeavesTheHomeListUntilItIsUnsuspended() {
        listOf("Calendar", "Notes").forEach { SampleApps.install(context, it) }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        settle()

        // Suspension is simulated only by calling the registered callbacks, so the home list must
        // react to the callback alone.
        setSuspended(true, "Notes")
        settle()
        assertFalse(homeTexts(home).toString(), "Notes" in homeTexts(home))

        setSuspended(false, "Notes")
        settle()
        assertTrue(homeTexts(home).toString(), "Notes" in homeTexts(home))
    }

    @Test
    fun appsSuspendedWhileTheFabStateShowsLeaveTheOtherRowsThere() {
        listOf("Calendar", "Camera", "Mail", "Maps").forEach { SampleApps.install(context, it) }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        settle()
        // The large FAB tap switches to the FAB state first, so the suspension below reaches rows
        // while that state is shown.
        home.findViewById<View>(R.id.large_fab).performClick()
        settle()

        // The rows of the two apps are built anew in place; the others stay where they are.
        setSuspended(true, "Calendar", "Mail")
        settle()
        LauncherProcess.homeList(home)
        assertTrue(homeTexts(home).toString(), homeTexts(home).containsAll(listOf("Camera", "Maps")))
    }

    /**
     * single() fails the test when the package has no app entry or more than one, so idOf also
     * checks that the app is listed exactly once.
     */
    private fun idOf(packageName: String) = LauncherApplication.getOrCreateComponent(context)
        .launcherModel.collectApps().single { it.componentInfo.packageName == packageName }.info.id

    /**
     * Twenty rounds of a 50 ms sleep followed by a main-looper drain give background threads about
     * a second to post their results, and each round runs what was posted.
     */
    private fun settle() = repeat(20) {
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
    }

    /** Takes the app away as the system does: off the package manager and LauncherApps, then tells the callbacks. */
    private fun uninstall(label: String) {
        val packageName = SampleApps.componentOf(label).packageName
        shadowOf(context.packageManager).removePackage(packageName)
        // The shadow keeps its activities in a private static Multimap, read here by reflection so
        // entries can be removed from it in place.
        val activities: Multimap<*, LauncherActivityInfo> =
            ReflectionHelpers.getStaticField(ShadowLauncherApps::class.java, "activityList")
        // Removing through values() edits the Multimap itself, so later LauncherApps queries no
        // longer list the package's activities.
        activities.values().removeIf { it.componentName.packageName == packageName }
        // The callback comes last, so any listener that queries LauncherApps again finds the
        // package already gone.
        shadowOf(context.getSystemService(LauncherApps::class.java)).notifyPackageRemoved(packageName)
    }

    /** Suspends the apps, or lifts that, as the system does: LauncherApps tells its callbacks. */
    private fun setSuspended(suspended: Boolean, vararg labels: String) {
        val packages = labels.map { SampleApps.componentOf(it).packageName }.toTypedArray()
        // The shadow's registered callbacks, read by reflection. Only each pair's first element,
        // the callback, is used.
        val callbacks: List<android.util.Pair<LauncherApps.Callback, *>> =
            ReflectionHelpers.getStaticField(ShadowLauncherApps::class.java, "callbacks")
        for (callback in callbacks.map { it.first }) {
            // Every callback gets all the packages in one call, with the current process's user.
            if (suspended) callback.onPackagesSuspended(packages, Process.myUserHandle())
            else callback.onPackagesUnsuspended(packages, Process.myUserHandle())
        }
    }

    /**
     * Walks the list's view tree depth first and keeps every non-blank TextView text, so any row
     * layout counts. Only rows attached as views at the time are seen.
     */
    private fun homeTexts(home: HomeActivity): List<String> {
        val texts = ArrayList<String>()
        fun collect(view: View) {
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(home.findViewById<RecyclerView>(R.id.recycler_view))
        return texts
    }
}
