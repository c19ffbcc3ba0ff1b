/*
 * Decides afresh on each call whether the news stream may connect, from a local preference, a
 * remote flag and the current network. Nothing is cached, so every read queries the preferences,
 * the remote config and the connectivity service again.
 */
package weather

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import dralalio.launcher.savesystem.RemoteConfigManager

/**
 * Whether the news stream may open its socket: the user can turn the stream off, the remote
 * config can switch it off for everyone, and without a network there is nothing to connect to.
 */
class SocketSession(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val remoteConfig: RemoteConfigManager
) {

    /**
     * Either switch alone disables the stream, and the remote value disables it only when it is
     * exactly true.
     */
    val isStreamDisabled: Boolean
        get() = preferences.getBoolean("dralalio.launcher.key.STREAM_DISABLED", false)
                || remoteConfig.getBoolean("stream_disabled") == true

    val isOnline: Boolean
        get() {
            val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
            val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
            // Only the INTERNET capability of the active network is checked. A missing service or
            // no active network counts as offline.
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

    /**
     * Short-circuits, so the connectivity service is not queried while the stream is disabled.
     */
    fun canConnect(): Boolean = !isStreamDisabled && isOnline
}
