package dralalio.launcher.savesystem

import android.content.SharedPreferences

/**
 * The saved launcher data kept in the preferences, and the version it was saved in.
 */
class SaveRepository(private val preferences: SharedPreferences) {

    /**
     * Version of the saved data: the one written last, or the database schema version when none
     * was written yet.
     */
    val version: Int
        get() = preferences.getInt(KEY_VERSION, SCHEMA_VERSION)

    companion object {
        private const val KEY_VERSION = "dralalio.launcher.key.SAVE_VERSION"

        /**
         * The schema version Database_Impl creates.
         */
        private const val SCHEMA_VERSION = 47
    }
}
