/*
 * Names one launchable activity for one user profile. It can be built from a package and class
 * name or from a LauncherActivityInfo. packageUser narrows it to the app as a whole, so all
 * activities of one package and user map to equal PackageUser values.
 */
package weather

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.os.UserHandle

/** An activity component of an app as installed for one user (profile). */
data class AppSource(val component: ComponentName, val user: UserHandle) {
    constructor(packageName: String, className: String, user: UserHandle) :
        this(ComponentName(packageName, className), user)

    /**
     * Takes the component and the user that the system reports for the activity.
     */
    constructor(info: LauncherActivityInfo) : this(info.componentName, info.user)

    val packageName: String get() = component.packageName

    val className: String get() = component.className

    /** The app this component belongs to. */
    val packageUser: PackageUser get() = PackageUser(packageName, user)
}
