/*
 * Collects small view helpers for notification rows and dialogs: a night-mode check, a debug
 * switch, holders that look up a notification layout's views, and extensions on ViewGroup, Context
 * and Intent. The holders find their views by id in the constructor, so the layout must contain
 * every id or building the holder fails. ItemHolder looks up the full form's views on top of
 * HeaderHolder's. setChildCount lets a caller keep the children a group already has and build only
 * the missing ones.
 */
package common

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.appcompat.widget.AppCompatTextView
import dralalio.launcher.R
import dralalio.launcher.util.FeatureFlags

/** The app's light or dark appearance. */
object Theme {
    /** Whether [context] is in night mode. */
    fun isDark(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

/** Launcher-wide settings that are not in the preference screen. */
object LauncherSettings {
    /**
     * Shows every notification action and lets every clearable notification be dismissed
     * (debug switch `dralalio.launcher.flag.allNotificationActions`).
     */
    fun showAllNotificationActions(): Boolean =
        FeatureFlags.isDebug && System.getProperty("dralalio.launcher.flag.allNotificationActions") == "true"
}

/** The view holders a notification binds into. */
object NotificationAdapter {

    /** The compact form: app header, optional timer, title and text. */
    open class HeaderHolder(val root: View) {
        /**
         * Each lookup runs once per holder, so a reused row gets its views without searching
         * again.
         */
        private val header: TextView = root.findViewById(R.id.notification_header)
        private val timerSeparator: View = root.findViewById(R.id.notification_timer_separator)
        private val timer: TextView = root.findViewById(R.id.notification_timer)
        private val title: TextView = root.findViewById(R.id.notification_title)
        private val text: AppCompatTextView = root.findViewById(R.id.notification_text)

        fun getHeader(): TextView = header

        fun getTimerSeparator(): View = timerSeparator

        fun getTimer(): TextView = timer

        fun getTitle(): TextView = title

        fun getText(): AppCompatTextView = text
    }

    /** The full form: adds icons, the big picture and the action chips. */
    open class ItemHolder(root: View) : HeaderHolder(root) {
        /**
         * The full layout needs these ids as well as the header's, because the parent constructor
         * looks those up first.
         */
        private val smallIcon: ImageView = root.findViewById(R.id.notification_small_icon)
        private val largeIcon: ImageView = root.findViewById(R.id.notification_large_icon)
        private val picture: ImageView = root.findViewById(R.id.notification_picture)
        private val actions: ViewGroup = root.findViewById(R.id.notification_actions)

        fun getSmallIcon(): ImageView = smallIcon

        fun getLargeIcon(): ImageView = largeIcon

        fun getPicture(): ImageView = picture

        fun getActions(): ViewGroup = actions
    }
}

/** The child at [index]. */
fun ViewGroup.childAt(index: Int): View = getChildAt(index)

/**
 * Makes this group hold exactly [count] children: surplus ones are removed from the end and
 * missing ones are built by [factory] and appended.
 */
inline fun ViewGroup.setChildCount(count: Int, factory: () -> View) {
    // Surplus children are removed from the end, so the first count children keep their state; a
    // count of 0 empties the group.
    if (childCount > count) {
        removeViews(count, childCount - count)
    }
    // factory is called once for each missing child: with 2 children and a count of 5 it runs
    // three times.
    while (childCount < count) {
        addView(factory())
    }
}

/** The color the theme attribute [attr] resolves to. */
@ColorInt
fun Context.themeColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    // A resourceId means the attribute points at a colour resource, which getColor resolves for
    // the current theme; otherwise data holds the literal colour value.
    return if (value.resourceId != 0) getColor(value.resourceId) else value.data
}

/** The dimension [id] in pixels. */
fun Context.dimension(@DimenRes id: Int): Float = resources.getDimension(id)

/**
 * Lets the intent start its activity from any context, in a task of its own, instead of the
 * default of joining the caller's task.
 */
fun Intent.addNewTaskFlag(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
