/*
 * Holds two flows for the activity: a hot event stream with no replay, and a visibility state that
 * starts as shown. It also passes settings events through from the launcher screen.
 */
package weather

import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Carries requests to one [HomeActivity]: the settings and scroll requests of the home screen
 * ([LauncherScreen.settingsEvents]), activity requests, and whether the home list is shown.
 */
class NavigationController(
    private val component: LauncherImpl,
    private val activity: HomeActivity
) {
    private val eventFlow = MutableSharedFlow<NavigationEvent>(extraBufferCapacity = 4)
    private val visibility = MutableStateFlow(true)

    val settingsEvents: SharedFlow<SettingsEvent> get() = component.launcherScreen.settingsEvents
    val events: SharedFlow<NavigationEvent> get() = eventFlow
    val visibilityFlow: StateFlow<Boolean> get() = visibility

    /**
     * Returns false when the event could not be queued because the activity is gone.
     */
    fun post(event: NavigationEvent): Boolean = !activity.isDestroyed && eventFlow.tryEmit(event)

    /**
     * Shows or hides the home list; hidden while another screen covers it.
     */
    fun setVisible(visible: Boolean) {
        visibility.value = visible
        // StateFlow skips equal values, but updateVisibility is still called every time.
        component.scrollbarController.updateVisibility()
    }
}
