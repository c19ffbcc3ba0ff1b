/*
 * Builds the on/off dialogs for two home-screen widget options: filling the screen and swapping
 * the clock with the widget. Each public method reads the current state once, requests a dialog
 * and adds an animated tutorial. The action button writes the opposite of that captured state, and
 * the negative button's label names the state that is kept.
 */
package dralalio.launcher.widget

import android.widget.ImageView
import anim.TutorialDrawable
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.dialog.ActionDialog

object LauncherUtil {

    private fun addTutorialContent(builder: ActionDialog.Builder, drawableRes: Int) {
        builder.setThemeAndRightAction(R.layout.widget_dialog_content) { _, view ->
            val imageView = view.findViewById<ImageView>(R.id.widget_replace_clock_tutorial_image_view)
            val drawable = TutorialDrawable.create(view.context, drawableRes)
            imageView.setImageDrawable(drawable)
            // When the drawable cannot be created, the image has just been cleared and no
            // animation is set up.
            if (drawable == null) return@setThemeAndRightAction
            drawable.registerAnimationCallback(TutorialAnimationCallback(imageView, drawable))
            // The callback is registered before the animation starts, and the start is deferred to
            // the view's message queue.
            imageView.post { drawable.start() }
        }
    }

    fun showFillScreenDialog(component: LauncherImpl, widget: LauncherWidget) {
        val enabled = widget.alignment == 1
        component.dialogManager.requestDialog {
            setTitleRes(R.string.app_options_widget_fill_screen)
            addTutorialContent(this, R.drawable.widget_fill_screen_tutorial)
            // Alignment 1 counts as enabled, so the button writes 0. Any other value, such as 2,
            // counts as disabled, so the button writes 1.
            setButtonsRes(if (enabled) R.string.button_disable else R.string.button_enable) { _, _ ->
                component.widgetHost.updateHomeWidgetAlignment(if (!enabled) 1 else 0)
            }
            setNegativeButtonRes(if (enabled) R.string.button_keep_enabled else R.string.button_keep_disabled)
        }
    }

    fun showClockSwapDialog(component: LauncherImpl) {
        // A missing key reads as disabled.
        val enabled = component.preferences.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
        component.dialogManager.requestDialog {
            setTitleRes(R.string.widget_replace_clock)
            addTutorialContent(this, R.drawable.widget_replace_clock_tutorial)
            setButtonsRes(if (enabled) R.string.button_disable else R.string.button_enable) { _, _ ->
                val edit = component.preferences.edit()
                // This writes the inverse of the value read when the dialog was built, not a fresh
                // read.
                edit.putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", !enabled)
                edit.apply()
            }
            setNegativeButtonRes(if (enabled) R.string.button_keep_enabled else R.string.button_keep_disabled)
        }
    }

}
