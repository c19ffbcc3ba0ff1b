/*
 * Builds the display fields for one notification from its extras. The app name comes from the
 * embedded ApplicationInfo, the title and body text depend on the notification's template, and a
 * relative time label is added when the notification asks to show its time. buildContent returns
 * the title and text together as a pair. The extension functions at the end expose these fields.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import dralalio.launcher.util.FeatureFlags
import weather.ArrayUtil
import android.text.TextUtils

class NotificationSummary(item: NotificationItem) {

    val appName: CharSequence?
    val title: CharSequence?
    val text: CharSequence
    val timeline: RelativeTimeText?

    init {
        val extras = item.extras
        val context = item.context
        val time = item.`when`
        appName = resolveAppName(extras, context)
        val content = buildContent(item, appName)
        title = content.first
        text = content.second
        // The label is created only when EXTRA_SHOW_WHEN is set and the time is nonzero.
        if (extras.getBoolean(Notification.EXTRA_SHOW_WHEN) && time != 0L) {
            timeline = RelativeTimeText(item.context, time)
        } else {
            timeline = null
        }
    }

    private fun appendText(extras: Bundle, stringBuilder: StringBuilder) {
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)
        // Null or empty text is skipped, and any text that is appended ends with a newline.
        if (text != null && text.length != 0) {
            stringBuilder.append(text).append('\n')
        }
    }

    private fun buildContent(item: NotificationItem, appName: CharSequence?): Pair<CharSequence?, String> {
        val extras = item.extras
        val template = item.template
        val fullHeight = item.isFullHeight
        var title: CharSequence? = extras.getCharSequence(Notification.EXTRA_TITLE)
        // A title equal to the app name is dropped, so the header is not repeated.
        if (title != null && title == appName) {
            title = null
        }
        val stringBuilder = StringBuilder()
        // When the flag is off, a MessagingStyle notification falls through to the last branch and
        // shows EXTRA_TEXT only when it is full height.
        if (FeatureFlags.messagingStyle && template == "android.app.Notification\$MessagingStyle") {
            val parcelableArray = extras.getParcelableArray(Notification.EXTRA_MESSAGES)
            if (parcelableArray != null) {
                val messages = MessageStyle.Companion.fromParcelables(parcelableArray)
                if (!messages.isEmpty()) {
                    // Only the last message is shown.
                    val message = ArrayUtil.lastOf(messages)
                    val senderName = message.sender?.getName()
                    val conversationTitle = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
                    val hasConversationTitle = conversationTitle != null && conversationTitle.length != 0
                    // The title is dropped when a conversation title is shown or it only repeats the sender
                    var newTitle: CharSequence? = null
                    // With title "Alice", sender "Alice" and no conversation title, the title
                    // becomes null and the text is "Alice: hi". With conversation title "Team",
                    // the title is also null and the text is "Team\nAlice: hi".
                    if (!hasConversationTitle && senderName != title) {
                        newTitle = title
                    }
                    if (hasConversationTitle) {
                        stringBuilder.append(conversationTitle).append('\n')
                    }
                    // A null or empty sender name gets no "name: " prefix.
                    if (senderName != null && senderName.length != 0) {
                        stringBuilder.append(senderName).append(": ")
                    }
                    stringBuilder.append(message.text)
                    title = newTitle
                }
            }
        } else if (template == "android.app.Notification\$InboxStyle") {
            appendText(extras, stringBuilder)
            // The inbox lines are added after the main text only at full height, joined with
            // newlines.
            if (fullHeight) {
                val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
                if (textLines != null) {
                    val text: CharSequence? = TextUtils.join("\n", textLines)
                    if (text != null) {
                        stringBuilder.append(text)
                    }
                }
            }
        } else if (fullHeight) {
            appendText(extras, stringBuilder)
        }
        return Pair(title, stringBuilder.toString())
    }

    private fun resolveAppName(extras: Bundle, context: Context): String? {
        // The "android.appInfo" key is used when present; otherwise the fallback key is read, and
        // if no ApplicationInfo is found the app name is null.
        val appInfo: ApplicationInfo? = extras.getParcelable(if (extras.containsKey("android.appInfo")) "android.appInfo" else "android.rebuild.applicationInfo")
        return appInfo?.let { context.getPackageManager().getApplicationLabel(it).toString() }
    }

}

fun NotificationSummary.getTitle(): CharSequence? = title

fun NotificationSummary.getText(): CharSequence = text

/** The name of the app that posted the notification. */
fun NotificationSummary.getHeaderText(): CharSequence? = appName

/** The label telling how long ago the notification was posted, if it shows its time. */
fun NotificationSummary.getTimer(): RelativeTimeText? = timeline
