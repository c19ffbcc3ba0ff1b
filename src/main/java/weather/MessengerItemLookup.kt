/*
 * Takes the second '|'-separated field of a notification key as a package name and asks the
 * package manager for that app's label.
 */
package weather

import android.content.pm.PackageManager

/**
 * Finds the app ("messenger") that posted a notification, from the notification's key.
 */
class MessengerItemLookup(private val packageManager: PackageManager) {

    /** An installed app that matches a notification: its package and its label. */
    class MessengerItem(val packageName: String, val lookupName: String)

    /**
     * The app that posted the notification with [key] (`user|package|id|tag|uid`), as a list of
     * at most one item: empty when the key has no package or the app is no longer installed.
     * [time] is when the notification was last seen; apps are looked up as installed now.
     */
    fun findMessengerItem(key: String?, time: Long): List<MessengerItem> {
        /**
         * For "0|pkg|7|null|10123" the package is "pkg"; a null key, or one without a '|', yields
         * null.
         */
        val packageName = key?.split('|')?.getOrNull(1)
        if (packageName.isNullOrEmpty()) {
            return emptyList()
        }
        return try {
            val info = packageManager.getApplicationInfo(packageName, 0)
            listOf(MessengerItem(packageName, packageManager.getApplicationLabel(info).toString()))
        } catch (e: PackageManager.NameNotFoundException) {
            emptyList()
        }
    }
}
