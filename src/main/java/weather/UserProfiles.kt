/*
 * Wraps UserManager to list the device's profiles and to convert between profile handles and the
 * serial numbers the database stores.
 */
package weather

import android.content.Context
import android.os.Process
import android.os.UserHandle
import android.os.UserManager

/**
 * The user profiles of the device (the owner and, for example, a work profile) and the serial
 * numbers that stand for them in the database.
 */
class UserProfiles private constructor(private val userManager: UserManager) {

    /** The profile the launcher runs in. */
    val userHandle: UserHandle = Process.myUserHandle()

    /**
     * Read from UserManager on every access, so added or removed profiles appear.
     */
    val profiles: List<UserHandle>
        get() = userManager.userProfiles

    fun serialOf(user: UserHandle): Long = userManager.getSerialNumberForUser(user)

    /** The profile of [serial], or null when it no longer exists. */
    fun handleOf(serial: Long): UserHandle? = userManager.getUserForSerialNumber(serial)

    /**
     * Compares with the handle captured when this object was built.
     */
    fun isCurrentUser(user: UserHandle): Boolean = user == userHandle

    companion object {
        fun create(context: Context): UserProfiles =
            UserProfiles(context.getSystemService(Context.USER_SERVICE) as UserManager)
    }
}
