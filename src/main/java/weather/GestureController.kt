/*
 * observe wires the button's tap and long press to the launcher screen and removes both listeners
 * when the owner is destroyed. applyColors tints the button independently of observe.
 */
package weather

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.util.ViewUtils

/**
 * The gestures on the floating action button: a tap goes to the screen state shown now (home
 * opens the FAB state, the FAB state goes back home), a long press opens the screen menu. The
 * button takes the wallpaper's colors.
 */
class GestureController(private val launcher: LauncherImpl) {

    fun observe(owner: LifecycleOwner, fab: View) {
        fab.setOnClickListener { launcher.launcherScreen.onViewClicked(fab) }
        fab.setOnLongClickListener {
            launcher.launcherScreen.showMenu()
            true
        }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                fab.setOnClickListener(null)
                fab.setOnLongClickListener(null)
            }
        })
    }

    /**
     * Gives the button the wallpaper's [colors]: its primary color, with the title text color for
     * the icon.
     */
    fun applyColors(fab: View, colors: WallpaperColors) {
        // A button that is not an ImageView gets only the background tint.
        ViewUtils.setBackgroundTintCompat(colors.primaryColor, fab)
        (fab as? ImageView)?.imageTintList = ColorStateList.valueOf(colors.primaryTitleTextColor)
    }
}
