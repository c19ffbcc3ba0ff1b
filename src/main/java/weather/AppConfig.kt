package weather

import dralalio.launcher.util.FeatureFlags

/**
 * Build-wide switches of the notification features.
 */
object AppConfig {

    /** A debug build: time windows are shortened so they can be watched. */
    fun isDebug(): Boolean = FeatureFlags.isDebug

    /** Low-priority notifications can be held back: the platform can snooze for a duration. */
    fun isBatchingAvailable(): Boolean = FeatureFlags.snoozeLowPriority
}
