/*
 * Describes what a screen gives the dialog code: its component, the activity and root content view
 * that dialogs attach to, the keyboard manager, the slot for the current presenter and its dialog
 * style.
 */
package dralalio.launcher.dialog

import android.app.Activity
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.LifecycleOwner
import dralalio.launcher.core.AppComponent

/**
 * A screen that shows the dialogs of the [DialogManager]: it keeps the presenter of the current
 * dialog in [dialog] and lends its views to it.
 */
interface DialogHost : LifecycleOwner {
    val component: AppComponent

    /** The component the dialogs work with. */
    val launcher: AppComponent get() = component

    /** The presenter of the dialog shown now, or null. */
    var dialog: BaseDialog<out DialogModel>?

    val inputMethodManager: InputMethodManager

    /** The activity behind this host. */
    val self: Activity

    /**
     * Both activity and rootView are derived from self, so an implementer only has to supply self.
     */
    val activity: Activity get() = self

    /** The view group that dialogs add their views to. */
    val rootView: ViewGroup get() = activity.findViewById(android.R.id.content)

    /** Which dialogs this host shows. */
    val dialogStyle: DialogStyle
}
