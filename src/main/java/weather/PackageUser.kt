/*
 * Pairs a package name with its user handle. The data class gives value equality, and a second
 * constructor takes both values from a status bar notification.
 */
package weather

import android.os.UserHandle
import android.service.notification.StatusBarNotification

/**
 * A package as installed for one user (profile). Equal when package name and user are equal, so
 * it keys maps of per-app state.
 */
data class PackageUser(val packageName: String, val user: UserHandle) {
    constructor(sbn: StatusBarNotification) : this(sbn.packageName, sbn.user)
}
