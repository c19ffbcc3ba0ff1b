package dralalio.launcher

import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.ui.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part for tests that start the launcher: [start] starts HomeActivity as the device
 * does and hands back the component the launcher built.
 */
object LauncherProcess {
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
