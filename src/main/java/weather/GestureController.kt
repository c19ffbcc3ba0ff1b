package weather

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.ScrollState

/**
 * The gestures on the floating action button: a tap opens the FAB state, a long press the screen
 * menu. The button hides while a scrollbar scroll runs.
 */
class GestureController(private val launcher: LauncherImpl) {

    fun observe(owner: LifecycleOwner, fab: View) {
        fab.setOnClickListener { launcher.dialogs.transitionToFab() }
        fab.setOnLongClickListener {
            launcher.dialogs.showMenu()
            true
        }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                fab.setOnClickListener(null)
                fab.setOnLongClickListener(null)
            }
        })
    }

    fun setPending(fab: View, state: ScrollState) {
        fab.visibility = if (state == ScrollState.IDLE) View.VISIBLE else View.INVISIBLE
    }
}
