/*
 * The calls that other components make on the launcher screen: a readiness check before a
 * transition, a refresh at a given time, and a resume hook.
 */
package weather

/**
 * The side of [LauncherScreen] that the rest of the launcher drives: whether a new screen state
 * may be shown, and the refresh of time dependent rows.
 */
interface ScreenController {
    fun isReadyForTransition(): Boolean

    /**
     * Rebinds the rows whose content is due for a refresh at [target] (uptime millis).
     */
    fun refreshItems(target: Long)

    fun onResumed()
}
