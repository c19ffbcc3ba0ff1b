/*
 * Reads the purchase-check debug switches from system properties on every access, so a switch
 * changed at run time counts from the next check on.
 */
package common

import dralalio.launcher.util.FeatureFlags

/**
 * Debug switches of the purchase checks. Each one only takes pro away or makes verification fail,
 * never grants it. Like [FeatureFlags], a switch is on only in a debug run
 * (`dralalio.launcher.debug`) with the system property `dralalio.launcher.flag.<name>` "true".
 */
object DebugSettings {

    /** Verification fails with a test error, so the warning can be seen. */
    val simulateVerificationError: Boolean get() = flag("simulateVerificationError")

    /** A pro in-app purchase does not count. */
    val disableProIap: Boolean get() = flag("disableProIap")

    /** A pro subscription does not count. */
    val disableProSub: Boolean get() = flag("disableProSub")

    /** Acts as if no subscription was ever bought. */
    val forceNoSubscription: Boolean get() = flag("forceNoSubscription")

    /**
     * Both parts must hold. Outside a debug run every switch is false whatever the property says,
     * and any property value other than exactly "true" also gives false.
     */
    private fun flag(name: String): Boolean =
        FeatureFlags.isDebug && System.getProperty("dralalio.launcher.flag.$name") == "true"
}
