/*
 * These are the three outcomes that Navigator.requestPermission resolves to.
 */
package weather

/** The user's answer to a runtime permission request. */
enum class PermissionResult {
    GRANTED,

    /** Refused this time; the system may ask again. */
    DENIED,

    /** Refused with "don't ask again": only the app's settings can grant it now. */
    DENIED_FOREVER
}
