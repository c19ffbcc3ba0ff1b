package weather

import android.content.res.Resources

/**
 * Facts about the device the launcher runs on.
 */
object DeviceInfo {
    /** A smallest screen width of 600 dp or more. */
    fun isTablet(): Boolean = Resources.getSystem().configuration.smallestScreenWidthDp >= 600
}
