/*
 * Fills in the legacy notification access dialog. It picks an icon, sets the header text, and
 * ticks the switch 800 ms later in the handle's scope.
 */
package dralalio.launcher.notification

import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHandle
import dralalio.launcher.util.FeatureFlags
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sets up the legacy notification access dialog: app icon, header text,
 * and switches the compound button on after a short delay.
 */
object LegacyAccessDialogInitializer : (DialogHandle, View) -> Unit {
    override fun invoke(handle: DialogHandle, view: View): Unit =
        with (view)
    {
        // Nullable because getDrawable may return null. With the flag on, the icon is the launcher
        // foreground over a solid colour; with it off, it is the launcher mipmap.
        val iconDrawable: Drawable? =
            if (FeatureFlags.useAdaptiveIcons) AdaptiveIconDrawable(
                ColorDrawable(ContextCompat.getColor(handle.context, R.color.niagara_dark_blue)),
                handle.context.getDrawable(R.drawable.ic_launcher_foreground)
            )
            else handle.context.getDrawable(R.mipmap.ic_launcher)
        findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(iconDrawable)
        findViewById<TextView>(R.id.header_text_view)
            .setText(R.string.app_name_untranslated)
        // The delayed tick runs in handle.scope, so it is cancelled if that scope is cancelled
        // before the delay ends.
        handle.scope.launch {
            delay(800)
            findViewById<SwitchMaterial>(R.id.compound_button).isChecked = true
        }
        // launch returns a Job, so without this explicit Unit the with block would yield a Job and
        // fail the declared Unit return type.
        Unit
    }
}
