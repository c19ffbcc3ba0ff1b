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
class NotificationAction2 private constructor(
    val action: Notification.Action?,
    val title: CharSequence?,
    val icon: Drawable?,
    val intent: PendingIntent?
) {
    companion object {
        fun fromRemoteAction(action: RemoteActionCompat, context: Context): NotificationAction2 {
            // A null icon, or one that cannot be loaded, surfaces as a NullPointerException here
            // and becomes no icon.
            val drawable: Drawable? = try {
                action.icon.loadDrawable(context)
            } catch (e: NullPointerException) {
                // No icon could be loaded
                null
            }
            // The source Notification.Action is always null for remote actions.
            return NotificationAction2(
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
        fun fromAction(action: Notification.Action, context: Context): NotificationAction2 =
            NotificationAction2(
                action, action.title, action.getIcon()?.loadDrawable(context), action.actionIntent
            )
        /**
         * @return null if action is missing title
         */
        fun fromActionWithoutIcon(action: Notification.Action): NotificationAction2? =
            action.title?.let { title ->
                NotificationAction2(
                    action, title, null, action.actionIntent
                )
            }
    }
}

/** The notification action this one was built from, null for suggested actions. */
fun NotificationAction2.getSourceAction(): Notification.Action? = action

fun NotificationAction2.getTitle(): CharSequence? = title

fun NotificationAction2.getIcon(): Drawable? = icon

fun NotificationAction2.getIntent(): PendingIntent? = intent
