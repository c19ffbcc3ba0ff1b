/*
 * Builds the identity sent to the licence server from the app's package name and a random UUID
 * device id. The id is made on the first call, saved in the preferences and reused after that.
 */
package dralalio.launcher.purchase

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Identifies this installation to the licence server: the app's package and a device id made
 * once and kept in the preferences.
 */
object ClientInfo {
    private const val DEVICE_ID = "dralalio.launcher.key.DEVICE_ID"

    class Data(val packageName: String, val deviceId: String)

    fun create(context: Context, preferences: SharedPreferences): Data {
        /**
         * Locking on the object keeps two threads in this process from each making and saving a
         * different id.
         */
        val deviceId = synchronized(this) {
            preferences.getString(DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
                preferences.edit().putString(DEVICE_ID, it).apply()
            }
        }
        return Data(context.packageName, deviceId)
    }
}
