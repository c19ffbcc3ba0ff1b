/*
 * The single callback told when the settings page to show changes.
 */
package dralalio.launcher.settings

import weather.SettingsEvents

/**
 * Told when the settings page to show changed.
 */
interface SettingsView {
    fun onUpdate(change: SettingsEvents.ItemChange)
}
