/*
 * Captures the home activity's root view as a PNG and stores it either through MediaStore or in
 * the app's external pictures directory, depending on FeatureFlags.useMediaStore. Constructing a
 * ScreenshotSaver toggles a floating listener view: an existing one is removed, otherwise one is
 * inflated and wired up. Tapping it hides the view, captures and saves the screen, reports the
 * outcome and then restores the view, while a long press removes it. Drawing runs on the calling
 * thread, and compression and writing run on Dispatchers.IO.
 */
package dralalio.launcher.util

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import weather.Logger
import weather.awaitAnimation
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScreenshotSaver(private val activity: HomeActivity) {
    /**
     * Lazy, so the directory is only resolved when the file-based branch first needs it.
     */
    private val screenshotDir by lazy {
        File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString())
    }

    init {
        setupScreenshotListener(activity)
    }

    private fun saveImage(fileName: String, writer: (OutputStream) -> Unit) {
        if (FeatureFlags.useMediaStore) {
            val resolver = activity.contentResolver ?: return
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // The entry stays pending, hidden from other apps, until the writer finishes and the
            // update below clears the flag.
            values.put(MediaStore.MediaColumns.IS_PENDING, true)
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
            resolver.openOutputStream(uri)?.use {
                writer(it)
                values.put(MediaStore.MediaColumns.IS_PENDING, false)
                resolver.update(uri, values, null, null)
            }
        } else {
            screenshotDir.mkdirs()
            val file = File(screenshotDir, fileName)
            // Names have one-second resolution, so two captures within the same second replace
            // each other.
            if (file.exists()) {
                file.delete()
            }
            try {
                FileOutputStream(file).use {
                    writer(it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Rethrown so that createAndSaveScreenshot catches it and reports false.
                throw e
            }
        }
    }

    private fun setupScreenshotListener(activity: HomeActivity) {
        val existingView = activity.rootView.findViewById<View>(R.id.screenshot_listener)
        // Running the constructor a second time therefore removes the listener instead of adding a
        // duplicate.
        if (existingView != null) {
            activity.rootView.removeView(existingView)
        } else {
            val view = activity.layoutInflater.inflate(R.layout.home_view_screenshot_listener, activity.rootView, false)
            activity.rootView.addView(view)
            // Shared by both listeners so that a new tap or a long press cancels any capture still
            // running.
            var job: Job? = null
            view.setOnLongClickListener {
                activity.rootView.removeView(it)
                job?.cancel()
                true
            }
            view.setOnClickListener {
                job?.cancel()
                job = activity.lifecycleScope.launch {
                    view.alpha = 1f
                    view.rotation = 0f
                    ActivityOptionsHelper.animateWithDuration(view, 1000).rotation(180f).scaleX(0.8f).scaleY(0.8f).awaitAnimation()
                    // Hidden before drawing, so the listener view does not appear in its own
                    // screenshot.
                    view.visibility = View.GONE
                    val result = createAndSaveScreenshot(activity.rootView)
                    if (result) {
                        val location = if (FeatureFlags.useMediaStore) "Pictures folder" else screenshotDir.absolutePath
                        Toast.makeText(activity, "\uD83D\uDCBE to $location", Toast.LENGTH_SHORT).show()
                    } else {
                        Logger.reportError(activity)
                    }
                    // Restored whether or not the save succeeded.
                    view.visibility = View.VISIBLE
                    view.animate().alpha(1f).setInterpolator(OvershootInterpolator()).setDuration(250).scaleX(1f).scaleY(1f).rotation(0f).awaitAnimation()
                }
            }
        }
    }

    /**
     * The view must already be laid out with a nonzero size, because createBitmap rejects a zero
     * width or height.
     */
    suspend fun createAndSaveScreenshot(view: View): Boolean {
        val width = view.width
        val height = view.height
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val filename = "Screenshot_" + DateFormat.format("yyMMdd-HHmmss", Calendar.getInstance()) + ".png"
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // Returns true only if saveImage completes without throwing.
        return withContext(Dispatchers.IO) {
            try {
                saveImage(filename) {
                    // PNG is lossless, so the quality argument has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                        it)
                }
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
