/*
 * In the constructor, starts the first-start task when the boot state preference is still 0 or
 * when forced, and passes itself as the LauncherView that receives the result. showItems saves the
 * system state and records boot state 1, so later starts skip the setup. It then reloads the
 * shortcuts, rebuilds the model's items, refreshes the screen and shows pending events.
 */
package common

import dralalio.launcher.core.FirstStartTask
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.core.SystemStateTracker
import weather.ItemInfo
import weather.LauncherView

/**
 * The setup of a fresh install: builds and stores the items from the installed apps, then marks
 * the setup as done (boot state 1) and shows the home screen with them. With [force] the setup
 * runs again on an install that was already set up.
 */
class Onboarding(private val component: LauncherImpl, force: Boolean) : LauncherView {

    init {
        // A missing preference reads as 0, so a fresh install always runs the setup.
        if (force || component.preferences.getInt(KEY_BOOT_STATE, 0) == 0) {
            FirstStartTask(component, this)
        }
    }

    override fun showItems(items: List<ItemInfo>, tracker: SystemStateTracker) {
        tracker.saveSystemState()
        component.preferences.edit().putInt(KEY_BOOT_STATE, 1).apply()
        // The setup cleared the Shortcut table, maybe after the app shortcuts were loaded into it,
        // so they are loaded again.
        component.shortcutManager.resetShortcuts()
        component.launcherModel.invalidateItemCache()
        component.launcherModel.onItemsChanged(items, emptyList(), emptyList())
        component.launcherScreen.refresh()
        component.launcherEvents.showPending()
    }

    /** Leaving the setup early ends on the home page. */
    override fun close() {
        component.launcherScreen.transitionToHome()
    }

    companion object {
        private const val KEY_BOOT_STATE = "dralalio.launcher.key.BOOT_STATE"
    }
}
