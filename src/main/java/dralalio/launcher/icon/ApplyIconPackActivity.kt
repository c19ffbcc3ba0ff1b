/*
 * Asks the user to confirm applying the icon pack app named by the "packageName" intent extra. Its
 * label and icon load on a background dispatcher. When the user confirms, the pack is set through
 * the icon loader, and a coroutine on the component waits for the icon refresh before restarting
 * the launcher. The activity finishes at once. Tapping the scrim or the negative button only
 * closes it.
 */
package dralalio.launcher.icon

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogStyle
import dralalio.launcher.ui.ImmersiveLauncherActivity
import dralalio.launcher.util.AppLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather.Logger

class ApplyIconPackActivity: ImmersiveLauncherActivity() {
    /**
     * Any call throws NotImplementedError; onCreate builds the screen with setContentView instead.
     */
    override fun getContainerView(): ViewGroup = throw NotImplementedError()
    override val dialogStyle get() = DialogStyle.NONE
    override val systemUiFlags get() = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both lookups return through finishWithError before the theme or layout is set, so a
        // missing extra or unknown package closes the activity with nothing shown.
        val packageName = this.intent.getStringExtra("packageName") ?: return finishWithError()
        val appInfo = AppLauncher.getApplicationInfoOrNull(packageManager, packageName) ?: return finishWithError()

        // The theme is set before setContentView so the inflated views pick it up.
        setTheme(this.component.settingsLoader.theme)

        setContentView(R.layout.add_item_activity_shortcut)
        val scrim = findViewById<View>(R.id.scrim)
        val iconImageView = findViewById<AppCompatImageView>(R.id.icon_image_view)
        val headerTextView = findViewById<TextView>(R.id.header_text_view)
        val contentTextView = findViewById<TextView>(R.id.content_text_view)
        val positiveButton = findViewById<TextView>(R.id.button_positive)
        findViewById<TextView>(R.id.button_negative).setOnClickListener {
            finish()
        }

        headerTextView.text = getString(R.string.icon_pack_apply)
        positiveButton.setText(R.string.button_apply)
        scrim.setOnClickListener {
            finish()
        }
        // The scrim fades to full opacity after a 300 ms delay.
        scrim.animate().alpha(1f)
            .setStartDelay(300L).start()

        launch {
            // label and icon are loaded off the main thread
            val (label, icon) = withContext(Dispatchers.Default) {
                Pair(appInfo.loadLabel(packageManager), appInfo.loadIcon(packageManager))
            }

            iconImageView.setImageDrawable(icon)
            contentTextView.text = label
            // The apply listener is attached only after the label loads, because IconPackInfo
            // needs it; taps before then do nothing.
            positiveButton.setOnClickListener {
                val refresh = component.iconLoader.setIconPack(this@ApplyIconPackActivity.component, IconPackInfo(packageName, label.toString()))

                // The pack is applied before the restart, so the restarted launcher starts with it
                // already set.
                // The restart waits until the apps' icons are built for the pack.
                component.launch {
                    refresh.join()
                    with(AppLauncher) { this@ApplyIconPackActivity.restartApp() }
                }
                finish()
            }
        }
    }

    private fun finishWithError() {
        Logger.logFinish(this)
        finish()
    }
}
