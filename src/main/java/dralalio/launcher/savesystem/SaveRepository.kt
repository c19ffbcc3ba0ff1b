/*
 * Reads from the preferences the version code of the app that last wrote the saved state. It gives
 * 0 when none is stored.
 */
package dralalio.launcher.savesystem

import android.content.SharedPreferences

/**
 * The saved launcher state kept in the preferences, and the app version it was saved by.
 */
class SaveRepository(private val preferences: SharedPreferences) {

    /**
     * The version code of the app that last saved the state; BootManager stamps it on the first
     * start and raises it after the upgrade steps. 0 before the first start.
     */
    val version: Int
        get() = preferences.getInt(KEY_VERSION, 0)

    companion object {
        // Preference key under which the version code is stored as an int.
        private const val KEY_VERSION = "dralalio.launcher.key.VERSION_NAME"
    }
}
