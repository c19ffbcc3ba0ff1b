/*
 * The single callback through which activated remote config changes are reported.
 */
package dralalio.launcher.savesystem

/**
 * Told by [RemoteConfigManager] when a fetch activated new remote values.
 */
interface SettingsListener {
    fun onSettingsChanged()
}
