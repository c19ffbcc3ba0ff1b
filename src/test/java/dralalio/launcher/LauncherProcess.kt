package dralalio.launcher

import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.savesystem.SaveSystemDatabase
import dralalio.launcher.ui.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part for tests that start the launcher: each test is a start in a fresh process. The
 * JVM keeps the statics of the test before (its component and database, disposed when its
 * application terminated), so [fresh] clears them; [start] then starts HomeActivity as the device
 * does and hands back the component the launcher built.
 */
object LauncherProcess {
    fun fresh() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "componentInstance", null)
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "component", null)
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "initialized", false)
        ReflectionHelpers.setStaticField(SaveSystemDatabase::class.java, "database", null)
    }

    fun start(): Pair<ActivityController<HomeActivity>, LauncherImpl> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        settle()
        return home to LauncherApplication.getOrCreateComponent(RuntimeEnvironment.getApplication())
    }

    /** Lets the background work and the main looper run. */
    fun settle() = repeat(20) {
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
    }
}
