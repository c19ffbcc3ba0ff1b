/*
 * Keeps which settings item is shown, starting with the root page, and passes each page change on
 * to the one attached view. Every page title is logged to the launcher's analytics at most once
 * per view model. The root page is destroyed when the view model is cleared.
 */
package dralalio.launcher.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import dralalio.launcher.core.LauncherApplication
import weather.SettingsEvents
import weather.SettingsItem
import weather.SettingsRootPage
import weather.Tracking

/**
 * The view model of the settings screen: it holds the page shown, tells the screen when another
 * page is to be shown, and logs each page's title once.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application), SettingsView {
    init {
        // The tracking session's level and flags are set before any of the fields below are
        // initialised.
        val session = Tracking.Session
        session.setLevel(2)
        session.setFlags(4)
    }

    private val launcher = LauncherApplication.getOrCreateComponent(application)

    private val repository = SettingsRootPage(launcher)
    /**
     * Titles already logged; the set lives as long as the view model.
     */
    private val loggedIds = mutableSetOf<String>()

    private var listener: SettingsView? = null

    /**
     * The root page until the first change arrives.
     */
    var state: SettingsItem = repository
        private set

    // Each id is handed to the launcher's store only once per view model.
    private fun logPageOnce(item: SettingsItem) {
        val id = item.title
        // A page without a title is never logged, and a title already seen is skipped.
        if (id != null && !loggedIds.contains(id)) {
            loggedIds.add(id)
            launcher.analytics.logEvent(id)
        }
    }

    override fun onUpdate(change: SettingsEvents.ItemChange) {
        // State is set before the listener is told, so a listener that reads state during onUpdate
        // already sees the new item.
        state = change.item
        listener?.onUpdate(change)
        logPageOnce(change.item)
    }

    fun removeListener(view: SettingsView) {
        // Only the current listener is cleared, so a view that has already been replaced cannot
        // detach the view that replaced it.
        if (listener == view) {
            listener = null
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the repository when the view model is cleared.
        repository.destroy()
    }

    fun setListener(view: SettingsView) {
        // Replaces any earlier listener, so only one view is told at a time.
        listener = view
    }
}
