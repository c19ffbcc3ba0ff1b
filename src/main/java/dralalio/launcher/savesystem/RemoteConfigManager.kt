/*
 * Reads Firebase Remote Config values and broadcasts refreshes. Each typed getter goes through
 * getRemoteValue, so a key yields null unless its active value came from the server. The list
 * getters build on getString: getStringList splits the text on commas, and getIntList converts
 * those pieces to Int. Listeners registered with addListener are called from fetchAndNotify once a
 * fetch activates new values.
 */
package dralalio.launcher.savesystem

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import weather.report

class RemoteConfigManager(context: Context) {
    init {
        // This init block must come before the remoteConfig property so Firebase is initialized
        // before getInstance runs.
        FirebaseApp.initializeApp(context)
    }

    private val remoteConfig = FirebaseRemoteConfig.getInstance()
    private val listeners = ArrayList<SettingsListener>()

    /**
     * Default and static values count as absent, so callers get null rather than a fallback.
     */
    private fun getRemoteValue(key: String): FirebaseRemoteConfigValue? {
        val firebaseRemoteConfigValue = remoteConfig.getValue(key)
        return if (firebaseRemoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
            firebaseRemoteConfigValue
        } else {
            null
        }
    }

    fun getLong(key: String) = getRemoteValue(key)?.asLong()

    fun getBoolean(key: String) = getRemoteValue(key)?.asBoolean()

    /**
     * "" gives an empty list. "1,2,x" or "1, 2" (a leading space) throws NumberFormatException,
     * which is reported and gives null.
     */
    fun getIntList(key: String, defaultValue: String? = null): List<Int>? {
        return getStringList(key, defaultValue)?.run {
            if (isEmpty()) {
                emptyList()
            } else {
                try {
                    map {
                        it.toInt()
                    }
                } catch (exception: NumberFormatException) {
                    // The value is not a list of integers
                    exception.report()
                    null
                }
            }
        }
    }

    fun getStringList(key: String, defaultValue: String? = null): List<String>? {
        // defaultValue is used only when no remote value is active.
        val config = getString(key) ?: defaultValue
        return if (config == null) null else {
            if (config.isEmpty()) emptyList() else config.split(",")
        }
    }

    fun addListener(listener: SettingsListener) {
        listeners.add(listener)
    }

    fun fetchAndNotify() {
        remoteConfig.fetchAndActivate().addOnCompleteListener {
            // Listeners are notified only when the fetch succeeds and newly fetched values were
            // activated.
            if (it.isSuccessful && it.result == true) {
                listeners.forEach {
                    it.onSettingsChanged()
                }
            }
        }
    }

    fun getString(key: String): String? {
        return getRemoteValue(key)?.asString()
    }
}
