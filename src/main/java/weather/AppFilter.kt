/*
 * Picks which launcher activities become items. getSources gives the set of this user's profiles
 * once, and accepts then checks each activity against that set.
 */
package weather

import android.os.UserHandle
import dralalio.launcher.core.AppComponent

/**
 * Which launcher activities become items: those of the user profiles returned by [getSources],
 * except the launcher's own.
 */
object AppFilter {

    /** The profiles whose apps are shown: all profiles of this user. */
    fun getSources(component: AppComponent): Set<UserHandle> = component.userProfiles.profiles.toSet()

    /**
     * Both checks must pass. A package of a profile outside sources is rejected, and so is any
     * activity of the launcher's own package.
     */
    fun accepts(component: AppComponent, sources: Set<UserHandle>, packageName: String, user: UserHandle): Boolean =
        user in sources && packageName != component.context.packageName
}
