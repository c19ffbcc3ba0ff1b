/*
 * Builds a fingerprint of locale, the component's saveRepository version and SDK level once, at
 * construction, and compares it with the copy stored in the component's preferences.
 * saveSystemState writes the fingerprint only when isSystemStateChanged reports a difference. The
 * companion keeps a database-updated timestamp in the same preferences and stores the current time
 * when none exists.
 */
package dralalio.launcher.core

import android.content.SharedPreferences
import android.os.Build
import dralalio.launcher.util.FeatureFlags
import java.util.Locale

/**
 * Remembers the last seen locale, version and Android SDK level to detect when they change.
 */
class SystemStateTracker(
    private val component: AppComponent
) {

    ///////////////////////////////////////////////////////////////////////////
    // System state
    ///////////////////////////////////////////////////////////////////////////

    private val systemState = buildSystemState()

    /**
     * Runs once, when the tracker is built, so later changes go unseen by this instance. For
     * example, locale "en-US", version 5 and SDK 34 give "en-US-5-34-1".
     */
    private fun buildSystemState(): String {
        val locale = if (FeatureFlags.localesEnabled) {
            component.context.resources.configuration.locales.toLanguageTags()
        } else {
            Locale.getDefault().toString()
        }
        return "$locale-${component.saveRepository.version}-${Build.VERSION.SDK_INT}-1"
    }

    fun saveSystemState() {
        if (!isSystemStateChanged()) return
        val editor = component.preferences.edit()
        editor.putString(KEY_SYSTEM_STATE, systemState)
        editor.apply()
    }

    fun isSystemStateChanged(): Boolean {
        // A missing key yields null, and systemState is never null, so a first run always counts
        // as changed.
        return systemState != component.preferences.getString(KEY_SYSTEM_STATE, null)
    }

    ///////////////////////////////////////////////////////////////////////////
    // Database updated time
    ///////////////////////////////////////////////////////////////////////////

    companion object {

        private const val KEY_SYSTEM_STATE = "dralalio.launcher.key.SYSTEM_STATE"
        private const val KEY_LAST_UPDATED_DB_TIME = "dralalio.launcher.key.LAST_UPDATED_DB_TIME"

        /** Forgets the saved system state, so the next start counts as a changed one. */
        fun resetSystemState(component: AppComponent) {
            component.preferences.edit().remove(KEY_SYSTEM_STATE).apply()
        }

        // Stores the current time first if no time was saved yet
        fun getLastUpdatedDbTime(component: AppComponent): Long {
            val storedTime = component.preferences.getLong(KEY_LAST_UPDATED_DB_TIME, 0)
            // 0 is the "not stored" default, so a stored time of exactly 0 would be replaced.
            if (storedTime != 0L) {
                return storedTime
            }
            return updateLastUpdatedDbTime(component)
        }

        fun updateLastUpdatedDbTime(component: AppComponent): Long {
            // apply() writes asynchronously, so the caller gets this value rather than reading it
            // back.
            val now = System.currentTimeMillis()
            val editor = component.preferences.edit()
            editor.putLong(KEY_LAST_UPDATED_DB_TIME, now)
            editor.apply()
            return now
        }

    }

}
