/*
 * Lets settings code reach the hosting screen's view model and container view, and attach a page's
 * presenter to the screen.
 */
package dralalio.launcher.settings

import android.view.ViewGroup
import weather.SettingsPage

/**
 * The screen that shows the settings pages: it holds their view model and shows the page handed
 * to it.
 */
interface LauncherContext {
    val settingsViewModel: SettingsViewModel

    fun attachPresenter(presenter: SettingsPage.Presenter)

    /** The view the pages are shown in. */
    fun getContainerView(): ViewGroup
}
