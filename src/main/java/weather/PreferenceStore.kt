/*
 * Counts events in a private preferences file of their own, while the single analytics id lives in
 * the preferences passed in. logEvent writes a debug log and raises a long counter per event name.
 * fetchId reads the id, or creates it, on the IO dispatcher.
 */
package weather

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The launcher's usage analytics. Nothing leaves the device: each event is logged and counted in
 * a preferences file of its own, and the analytics id is a random id made on first use.
 */
class PreferenceStore(context: Context, private val preferences: SharedPreferences) {

    private val counts: SharedPreferences =
        context.getSharedPreferences("dralalio.launcher.analytics", Context.MODE_PRIVATE)

    fun logEvent(event: String) {
        Log.d(TAG, event)
        // An event that was never logged reads as 0, so its first call stores 1.
        counts.edit().putLong(event, counts.getLong(event, 0L) + 1).apply()
    }

    /** How often [event] was logged. */
    fun getCount(event: String): Long = counts.getLong(event, 0L)

    /**
     * The id of this installation in the analytics, created and stored on the first call.
     */
    suspend fun fetchId(): String = withContext(Dispatchers.IO) {
        // Locking on the instance makes calls that arrive together before any id exists agree on
        // one id. apply updates the in-memory values at once, so the next reader sees the stored
        // id.
        synchronized(this@PreferenceStore) {
            preferences.getString(KEY_ANALYTICS_ID, null) ?: UUID.randomUUID().toString().also {
                preferences.edit().putString(KEY_ANALYTICS_ID, it).apply()
            }
        }
    }

    companion object {
        private const val TAG = "Analytics"
        private const val KEY_ANALYTICS_ID = "dralalio.launcher.key.ANALYTICS_ID"
    }
}
