package dralalio.launcher.notification

import weather.LauncherModel

class SearchMessengerItemInfoCoroutine(
    private val host: LauncherModel
) {
    /**
     * Returns the result of collectApps unchanged, typed as Any for the caller.
     */
    suspend fun invokeSuspend(): Any {
        return host.collectApps()
    }
}
