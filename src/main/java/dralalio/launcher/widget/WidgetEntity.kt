/*
 * Keeps a placed widget's stored row as an immutable value and rebuilds platform objects from its
 * stored parts when asked: the provider component from the package and class name, and the user
 * profile from the stored serial.
 */
package dralalio.launcher.widget

import android.content.ComponentName
import android.content.Context
import android.os.UserHandle
import android.os.UserManager

/**
 * One row of the Widget table: a widget placed on the home screen. [widthPercent] is the share
 * of the row width (column width) and [heightDp] the height in dp (column height).
 */
data class WidgetEntity(
        val id: Int,
        val packageName: String,
        val className: String,
        val user: Long,
        val timeStamp: Long,
        val widgetId: Int,
        val label: String,
        val normalizedLabel: String,
        val widthPercent: Int,
        val heightDp: Int,
        val alignment: Int,
        val flags: Int
) {
    /**
     * The provider component the widget was bound to.
     */
    val provider: ComponentName
        get() = ComponentName(packageName, className)

    /**
     * The profile of [user], which holds the profile's serial number.
     */
    fun userHandle(context: Context): UserHandle {
        val userManager = context.getSystemService(UserManager::class.java)
        // A serial that no profile has any more gives null here, and the widget then resolves to
        // the calling process's own user instead of failing.
        return userManager.getUserForSerialNumber(user) ?: android.os.Process.myUserHandle()
    }
}
