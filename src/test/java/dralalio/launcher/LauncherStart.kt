/*
 * Runs the launcher as a device would under Robolectric: installs five sample apps, starts
 * HomeActivity and lets worker threads and the main looper run for about a second. It then walks
 * the window's views, prints the texts shown, draws the screen into target/home.png and checks
 * that every sample's label is among those texts. Native graphics mode makes the drawing produce
 * real pixels.
 */
package dralalio.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import dralalio.launcher.ui.HomeActivity
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start: the host's part of running the launcher. Robolectric creates LauncherApplication from
 * the manifest; this installs a few sample apps on the device, starts HomeActivity through its
 * lifecycle, saves a picture of the screen to target/home.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
// A phone's height, so that the whole home list of the sample apps fits on the screen.
@Config(qualifiers = "h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherStart {
    /**
     * Each name is installed as an app and must then appear among the shown texts.
     */
    private val samples = listOf("Calendar", "Camera", "Mail", "Maps", "Music")

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        samples.forEach { SampleApps.install(context, it) }

        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Twenty rounds of 50 ms sleep, each running the main looper's due tasks, give the app
        // list time to load; the clock does not move, so delayed tasks stay queued.
        repeat(20) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        val root = controller.get().window.decorView
        val texts = ArrayList<String>()
        collectTexts(root, texts)
        println("The home screen shows: " + texts.joinToString(" | "))
        savePicture(root)

        // The collected texts are the failure message, so a failing run shows what the screen
        // held.
        assertTrue(texts.toString(), samples.all { it in texts })
    }

    private fun collectTexts(view: View, out: MutableList<String>) {
        // isShown skips views hidden by themselves or by an ancestor, and blank texts are left
        // out.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }

    private fun savePicture(root: View) {
        // createBitmap throws for a zero width or height, which a root that was never laid out
        // would give, so both are kept at least 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
