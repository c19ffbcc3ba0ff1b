/*
 * Maps activity callbacks onto the LauncherScreen, fetched from the component on every access, and
 * onto the activity's scroll and swipe controllers. init and onStart clear the screen's suspended
 * flag, and release sets it.
 */
package weather

import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.ui.HomeActivity

/**
 * What the home activity's lifecycle and intents do to the home screen state.
 */
class HomeController(
    private val activity: HomeActivity,
    private val component: LauncherImpl
) {
    private val screen: LauncherScreen get() = component.launcherScreen

    fun init() {
        // suspended is cleared before transitionToHome, since a suspended screen applies no
        // transitions.
        screen.suspended = false
        screen.transitionToHome()
    }

    /**
     * Back closes the search, then a list screen shown over home, then leaves any other state
     * for home; on home it scrolls the list to the top.
     */
    fun onBackPressed() {
        // Short-circuits: hideListScreen runs only when closeSearch closed nothing, and whichever
        // step acts uses up the press.
        if (screen.closeSearch() || screen.hideListScreen()) {
            return
        }
        if (!screen.transitionToHome()) {
            activity.scrollController.smoothScrollToTop()
        }
    }

    /**
     * The search bar opened: a scrollbar drag ends and the results show from their top.
     */
    fun onSearchOpened() {
        activity.scrollController.stopDragging(false)
        activity.scrollController.smoothScrollToTop()
    }

    /**
     * The home button. Pressed while home was already in front, it closes what is open and
     * returns the list to its start.
     */
    fun onHomeIntent(activity: HomeActivity, fromHome: Boolean) {
        // The method's own activity parameter, not the constructor's, gets the close and the
        // scroll.
        if (fromHome) {
            activity.swipeController.close()
            activity.scrollController.smoothScrollToTop()
        }
        // The transition runs whether or not home was in front.
        screen.transitionToHome()
    }

    fun onLauncherIntent() {
        screen.transitionToHome()
    }

    fun onStart() {
        screen.suspended = false
    }

    /**
     * The home screen is out of sight: a scrollbar drag still running ends.
     */
    fun onStop() {
        activity.scrollController.stopDragging(false)
    }

    /**
     * The activity is gone: no transitions are applied until the next one starts.
     */
    fun release() {
        screen.suspended = true
    }
}
