/*
 * Gives the launcher one shape for both notification actions and suggested remote actions. The
 * private constructor leaves the three factories as the only way in, and each decides what happens
 * to a missing or empty icon. Extension getters expose the four fields.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.app.RemoteActionCompat

/**
 * A notification action reduced to its title, icon and intent,
 * built from either a [Notification.Action] or a [RemoteActionCompat].
 */
class NotificationActionInfo private constructor(
    val action: Notification.Action?,
    val title: CharSequence?,
    val icon: Drawable?,
    val intent: PendingIntent?
) {
    /**
     * The factories differ in icon handling: fromRemoteAction drops unloadable and bitmap-less
     * icons, fromAction keeps whatever loads, and fromActionWithoutIcon sets none and rejects
     * untitled actions.
     */
    companion object {
        fun fromRemoteAction(action: RemoteActionCompat, context: Context): NotificationActionInfo {
            // A null icon, or one that cannot be loaded, surfaces as a NullPointerException here
            // and becomes no icon.
            val drawable: Drawable? = try {
                action.icon.loadDrawable(context)
            } catch (e: NullPointerException) {
                // No icon could be loaded
                null
            }
            // The source Notification.Action is always null for remote actions.
            return NotificationActionInfo(
                null,
                action.title,
                // A BitmapDrawable without a bitmap counts as no icon
                if (drawable !is BitmapDrawable || drawable.bitmap != null) drawable else null,
                action.actionIntent
            )
        }
        /**
         * A missing icon gives a null drawable. Unlike fromRemoteAction, a BitmapDrawable without
         * a bitmap is kept as it is.
         */
        fun fromAction(action: Notification.Action, context: Context): NotificationActionInfo =
            NotificationActionInfo(
                action, action.title, action.getIcon()?.loadDrawable(context), action.actionIntent
            )
        /**
         * @return null if action is missing title
         */
        fun fromActionWithoutIcon(action: Notification.Action): NotificationActionInfo? =
            action.title?.let { title ->
                NotificationActionInfo(
                    action, title, null, action.actionIntent
                )
            }
    }
}

/** The notification action this one was built from, null for suggested actions. */
fun NotificationActionInfo.getSourceAction(): Notification.Action? = action

/**
 * fromActionWithoutIcon never gives a null title, since it returns no info at all when the title
 * is missing.
 */
fun NotificationActionInfo.getTitle(): CharSequence? = title

/**
 * Always null for infos from fromActionWithoutIcon; for remote actions it is never a
 * BitmapDrawable without a bitmap.
 */
fun NotificationActionInfo.getIcon(): Drawable? = icon

/**
 * The intent the action fires, taken from the source action or the remote action.
 */
fun NotificationActionInfo.getIntent(): PendingIntent? = intent
