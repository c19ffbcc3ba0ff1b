/*
 * Turns one NotificationItem into the parts the launcher shows: a title, body text, small and
 * large icons, a big picture, a background tint and a list of action chips. All of this work runs
 * in the constructor. It collects the actions first, then searches them for an action that accepts
 * a text reply and moves that one to the front. Messaging-style notifications are rendered by
 * buildMessagingContent, and every other template goes through appendMessageText, which branches
 * on the style. FeatureFlags decide which sources are read. After construction, only smallIcon,
 * iconColor, darkTheme and actionBackground are reassigned, through the extension accessors at the
 * end of the file.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.RemoteInput
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ImageSpan
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import dralalio.launcher.R
import dralalio.launcher.util.LazyFactory
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import weather.ColorMath
import dralalio.launcher.util.FeatureFlags

/**
 * The constructor is internal, so only code in this module can create an instance; every val is
 * computed exactly once in init.
 */
class NotificationContent internal constructor(item: NotificationItem) {

    val title: CharSequence?
    val text: CharSequence
    var smallIcon: Drawable?
    val largeIcon: Drawable?
    val bigPicture: Drawable?
    val backgroundTint: ColorStateList
    /**
     * This is the same list instance that collectActions returns, after init has reordered it;
     * getActions hands it out typed as a read-only List.
     */
    val actions: MutableList<NotificationActionInfo>
    /**
     * Holds the first collected action that has an action intent and a remote input allowing
     * free-form text; it is null when no action qualifies.
     */
    val replyAction: NotificationAction?
    var actionBackground: ColorStateList? = null
    /**
     * Stays 0 until setIconColor is called.
     */
    var iconColor = 0
    var darkTheme: Boolean? = null
    /**
     * The AtomicBoolean is only allocated when guard is first read. Kotlin's default lazy is
     * synchronized, so concurrent first reads all get the same instance.
     */
    private val updateGuard = lazy { AtomicBoolean() }
    val guard: AtomicBoolean
        get() = updateGuard.value

    init {
        val extras = item.extras
        val template = item.template
        // Starts as EXTRA_TITLE_BIG and may be replaced or cleared by the title rules below.
        var title = extras.getCharSequence(Notification.EXTRA_TITLE_BIG)
        val context = item.context
        val notification = item.notification
        val texts = item.texts
        val tint = item.accentColor
        // collectActions has to run before findReplyAction, because the reply action is only
        // searched for among the actions already collected.
        val actions = collectActions(item)
        replyAction = findReplyAction(item, actions)
        if (replyAction != null) {
            val replyItem = replyAction.item
            // The reply action's entry is moved to the front of the shared list, so actions lists
            // it first; the check skips the remove and insert when it already leads.
            if (actions.isNotEmpty() && actions.first() != replyItem) {
                actions.remove(replyItem)
                actions.add(0, replyItem)
            }
        }
        this.actions = actions
        // Compares against the binary name of the nested class; the dollar sign is escaped so
        // Kotlin does not read it as a string template.
        val isMessaging = template == "android.app.Notification\$MessagingStyle"
        // prepared is null when the messaging flag is off, when the template is not
        // MessagingStyle, or when the extras carry no EXTRA_MESSAGES; the code below then falls
        // back to the plain extras.
        val prepared = if (FeatureFlags.messaging && isMessaging)
            buildMessagingContent(item) else null
        // Title order: the messaging title, then EXTRA_TITLE_BIG, then texts.title; a title equal
        // to the app name is dropped.
        if (!prepared?.title.isNullOrEmpty()) {
            title = prepared!!.title
        } else if (title.isNullOrEmpty()) {
            title = texts.title
        } else if (texts.appName == title) {
            title = null
        }
        // With title "Anna" and sub text "Work", the title becomes the concatenation_dot string
        // formatted with both; with no title, "Work" alone becomes the title.
        val summary = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
        if (!summary.isNullOrEmpty()) {
            title = if (title.isNullOrEmpty()) summary
            else context.getString(R.string.concatenation_dot, title, summary)
        }
        this.title = title
        // The messaging body wins when there is one; otherwise the text is built from the template
        // and has its text-appearance spans stripped.
        text = prepared?.body ?: buildStyledText(item)
        // When richIcons is off, the icon stays null until setSmallIcon supplies one.
        this.smallIcon = if (FeatureFlags.richIcons) notification.smallIcon?.loadDrawable(context)
            else null
        // An avatar built by the messaging path takes precedence over the notification's own large
        // icon.
        this.largeIcon = prepared?.icon ?:
            if (FeatureFlags.richIcons) notification.getLargeIcon()?.loadDrawable(context)
            else null
        this.bigPicture = if (template == Notification.BigPictureStyle::class.java.name)
            loadBigPicture(extras, context) else null
        // Built from the item's accent color, passed through ColorMath.withAlpha with 0.92f, as a
        // single-state list.
        this.backgroundTint = ColorStateList.valueOf(ColorMath.withAlpha(tint, 0.92f))
    }

    /**
     * Returns null when EXTRA_PICTURE is absent or holds no bitmap; otherwise it wraps the bitmap
     * in a rounded drawable with the corner_radius_large radius.
     */
    private fun loadBigPicture(extras: Bundle, context: Context): Drawable? {
        if (extras.containsKey(Notification.EXTRA_PICTURE)) {
            val bitmap = extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE)
            if (bitmap != null) {
                val drawable = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
                drawable.cornerRadius = context.resources.getDimension(
                    R.dimen.corner_radius_large)
                return drawable
            }
        }
        return null
    }

    /**
     * Only TextAppearanceSpan instances are removed; the bold and relative-size spans added by the
     * append helpers stay in place.
     */
    private fun buildStyledText(item: NotificationItem): CharSequence {
        val builder = SpannableStringBuilder()
        appendMessageText(item, builder)
        removeAppearanceSpans(builder)
        return builder
    }

    private fun findReplyAction(item: NotificationItem, actions: List<NotificationActionInfo>):
            NotificationAction? {
        if (actions.isEmpty()) return null
        for (actionInfo in actions) {
            // Actions without an underlying Notification.Action or without remote inputs cannot
            // take a reply and are skipped.
            val action = actionInfo.action ?: continue
            val remoteInputs = action.remoteInputs ?: continue
            var matchingRemoteInput: RemoteInput? = null
            // The first input that allows free-form text is chosen; inputs that only offer fixed
            // choices are passed over.
            for (remoteInput in remoteInputs) {
                if (!remoteInput.allowFreeFormInput) continue
                matchingRemoteInput = remoteInput
                break
            }
            if (matchingRemoteInput != null) {
                val intent = action.actionIntent
                // An action with no intent is skipped, and the search carries on to the next
                // action.
                if (intent != null) {
                    // The ranking's suggested replies take priority over the input's own choices;
                    // either list is capped at three, e.g. five choices keep the first three.
                    var suggestedReplies: List<CharSequence> = item.ranking.suggestedReplies
                    if (suggestedReplies.isEmpty()) {
                        suggestedReplies = matchingRemoteInput.choices?.toList().orEmpty()
                    }
                    val clippedReplies = if (suggestedReplies.size > 3)
                        suggestedReplies.subList(0, 3) else suggestedReplies
                    return NotificationAction(item, actionInfo, action, intent,
                        matchingRemoteInput, clippedReplies)
                }
            }
        }
        return null
    }

    /**
     * The car unread conversation is tried first. After that, the big text, inbox and big picture
     * templates each build their own text and return, and any other template falls through to
     * plain EXTRA_TEXT.
     */
    private fun appendMessageText(
        item: NotificationItem,
        builder: SpannableStringBuilder
    ) {
        val extras = item.extras
        val template = item.template
        // The car branch runs only with messaging off, richIcons on and car extensions present. If
        // appendCarUnread returns false, the template handling below still runs.
        if (!FeatureFlags.messaging && extras.containsKey("android.car.EXTENSIONS")
            && FeatureFlags.richIcons && appendCarUnread(item, builder)) {
            return
        }
        when (template) {
            Notification.BigTextStyle::class.java.name -> {
                val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                if (!TextUtils.isEmpty(bigText)) {
                    builder.append(bigText)
                }
                appendSummary(extras, builder)
                return
            }

            Notification.InboxStyle::class.java.name -> {
                val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
                if (!textLines.isNullOrEmpty()) {
                    // Entries are separated by a normal newline followed by a half-size newline.
                    // For ["a", "b"], this gives "a", the two newlines, then "b". Empty entries
                    // are not appended.
                    textLines.forEachIndexed { i, text ->
                        if (!TextUtils.isEmpty(text)) {
                            builder.append(text)
                            if (i < textLines.size - 1) {
                                builder.append("\n").append("\n", smallTextSpan(), 0)
                            }
                        }
                    }
                }
                appendSummary(extras, builder)
                return
            }

            Notification.BigPictureStyle::class.java.name -> {
                // For big-picture notifications, the big text is used when present, and EXTRA_TEXT
                // is the fallback.
                var text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                if (!TextUtils.isEmpty(text)) {
                    builder.append(text)
                } else {
                    text = extras.getCharSequence(Notification.EXTRA_TEXT)
                    if (!TextUtils.isEmpty(text)) {
                        builder.append(text)
                    }
                }
                appendSummary(extras, builder)
                return
            }
        }
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)
        if (!TextUtils.isEmpty(text)) {
            builder.append(text)
        }
    }

    /**
     * Returns null when the extras have no EXTRA_MESSAGES, which sends the constructor back to the
     * EXTRA_TITLE_BIG and styled-text path.
     */
    @Suppress("DEPRECATION")
    private fun buildMessagingContent(item: NotificationItem): PreparedContent? {
        val extras = item.extras
        val context = item.context
        val isConversation = item.isConversation
        val tint = item.accentColor
        val messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES)
        if (messages != null) {
            var title = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
            var icon: Drawable? = null
            val builder = if (FeatureFlags.richText) SpannableStringBuilder() else StringBuilder()
            // The block yields the user's own Person, from EXTRA_MESSAGING_PERSON under
            // modernMessaging or built from EXTRA_SELF_DISPLAY_NAME otherwise. It stands in as the
            // name for groups that have no sender.
            val selfPerson by LazyFactory.create {
                if (FeatureFlags.modernMessaging) {
                    extras.getParcelable<android.app.Person>(Notification.EXTRA_MESSAGING_PERSON)
                        ?.let(androidx.core.app.Person::fromAndroidPerson)
                } else {
                    extras.getCharSequence(Notification.EXTRA_SELF_DISPLAY_NAME)?.let { name ->
                        androidx.core.app.Person.Builder().setName(name).build()
                    }
                }
            }
            val messageStyles = MessageStyle.fromParcelables(messages)
            val groups = groupMessages(messageStyles)
            // A single group outside a conversation is rendered as its messages joined by
            // newlines, with no name line; the sender's name becomes the title only when there is
            // no conversation title.
            if (groups.size == 1 && !isConversation) {
                val group = groups.single()
                if (FeatureFlags.modernMessaging) {
                    icon = group.createAvatar(context, tint)
                }
                val body = if (FeatureFlags.richText) SpannableStringBuilder()
                    else StringBuilder()
                if (title.isNullOrEmpty()) {
                    title = (group.sender ?: selfPerson)?.name
                }
                val lastMessageIndex = group.messages.lastIndex
                group.messages.forEachIndexed { j, message ->
                    body.append(message.text)
                    if (FeatureFlags.richText) {
                        // The cast holds because the same richText flag chose
                        // SpannableStringBuilder for body above.
                        body as SpannableStringBuilder
                        appendMessageImage(body, message, context)
                    }
                    if (j != lastMessageIndex) {
                        body.append('\n')
                    }
                }
                builder.append(body)
            } else {
                val groupsText = SpannableStringBuilder()
                val lastGroupIndex = groups.lastIndex
                // only the last ten groups are shown
                val firstShown = max(groups.size - 10, 0)
                for (i in firstShown until groups.size) {
                    val group = groups[i]
                    // A separator follows a group only if that group produced text and is not the
                    // last one in the list.
                    if (appendMessageGroup(groupsText, group.sender ?: selfPerson, group,
                        context) && i != lastGroupIndex) {
                        appendLineBreak(groupsText)
                    }
                }
                if (isConversation) {
                    builder.append(groupsText)
                } else {
                    if (FeatureFlags.modernMessaging) {
                        // The avatar comes from the first group with a sender in the whole list,
                        // which may be one of the groups skipped by the ten-group limit.
                        val firstAvatarGroup = groups.firstOrNull { it.sender != null }
                        if (firstAvatarGroup != null) {
                            icon = firstAvatarGroup.createAvatar(context, tint)
                        }
                    }
                    builder.append(groupsText)
                }
            }
            return PreparedContent(title, builder, icon)
        }
        return null
    }

    /**
     * A full newline followed by a half-size newline leaves a smaller gap between sender blocks
     * than two ordinary line breaks would.
     */
    private fun appendLineBreak(builder: SpannableStringBuilder) {
        builder.append('\n').append("\n", smallTextSpan(), 0)
    }

    private fun appendMessageImage(
        builder: SpannableStringBuilder,
        message: MessageStyle,
        context: Context
    ) {
        // require throws IllegalArgumentException when richText is off, so both callers check the
        // flag before calling.
        require(FeatureFlags.richText)
        if (message.hasImage) {
            val image = message.loadImage(context)
            if (image != null) {
                // The image gets fixed 250 by 250 bounds. The placeholder text "image" is covered
                // by the ImageSpan, so the picture is drawn in its place.
                image.setBounds(0, 0, 250, 250)
                builder.append("image", ImageSpan(image, ImageSpan.ALIGN_BASELINE), 0)
            }
        }
    }

    /**
     * Writes the sender's name in bold before the first non-empty message only, then the messages
     * themselves. It returns true if any message text was appended, which the caller uses to
     * decide on a separator.
     */
    private fun appendMessageGroup(
        builder: SpannableStringBuilder,
        name: androidx.core.app.Person?,
        group: NotificationMessageGroup,
        context: Context
    ):
            Boolean {
        var appendedText = false
        val lastMessageIndex = group.messages.lastIndex
        group.messages.forEachIndexed { j, message ->
            val text = message.text
            // Messages with empty text are skipped entirely, including their images.
            if (!text.isNullOrEmpty()) {
                if (!appendedText) {
                    name?.name?.takeIf { it.isNotEmpty() }?.let { nameString ->
                        builder.append(nameString, boldSpan(), 0).append('\n')
                    }
                    appendedText = true
                }
                builder.append(text)
                if (FeatureFlags.richText) {
                    appendMessageImage(builder, message, context)
                }
                if (j != lastMessageIndex) {
                    builder.append('\n')
                }
            }
        }
        return appendedText
    }

    /**
     * Returns true, and the caller stops, only when the unread conversation has both participants
     * and messages; otherwise nothing is appended.
     */
    private fun appendCarUnread(item: NotificationItem, builder: SpannableStringBuilder): Boolean {
        @Suppress("DEPRECATION")
        val carExtender = Notification.CarExtender(item.notification)
        val conversation = carExtender.unreadConversation
        if (conversation != null) {
            val participants = conversation.participants
            val messages = conversation.messages
            if (!participants.isNullOrEmpty() && !messages.isNullOrEmpty()) {
                val names = StringBuilder()
                // Non-empty participant names are joined with ", " and written as one bold line
                // above the messages.
                for (i in participants.indices) {
                    val participant = participants[i]
                    if (!participant.isNullOrEmpty()) {
                        names.append(participant)
                        if (i < participants.size - 1) {
                            names.append(", ")
                        }
                    }
                }
                if (names.isNotEmpty()) {
                    builder.append(names, boldSpan(), 0).append('\n')
                }
                for (i in messages.indices) {
                    val message = messages[i]
                    // Every message except the last is wrapped in a normal newline before it and a
                    // half-size newline after it, so the messages are spaced apart.
                    if (!message.isNullOrEmpty()) {
                        if (i < messages.size - 1) {
                            builder.append('\n')
                        }
                        builder.append(message)
                        if (i < messages.size - 1) {
                            builder.append("\n", smallTextSpan(), 0)
                        }
                    }
                }
                // The summary is added here too, since returning true skips the template handling
                // that would otherwise add it.
                appendSummary(item.extras, builder)
                return true
            }
        }
        return false
    }

    private fun boldSpan(): MetricAffectingSpan {
        return StyleSpan(Typeface.BOLD)
    }

    /**
     * Wearable actions are preferred when the messaging flag is off; the notification's own
     * actions are used only if none were collected. Ranking suggestions then fill the free slots,
     * and item.suggestions are appended after them without a limit.
     */
    private fun collectActions(item: NotificationItem): MutableList<NotificationActionInfo> {
        val notification = item.notification
        val ranking = item.ranking
        val suggestions = item.suggestions
        val context = item.context
        val actions = mutableListOf<NotificationActionInfo>()
        // At most four slots are shared by icon actions and the ranking's suggested actions; icon
        // actions take at most three so one slot is always left.
        val maxActions = 4
        val maxSuggestionActions = 2
        val extras = notification.extras

        if (!FeatureFlags.messaging && extras.containsKey("android.wearable.EXTENSIONS")) {
            @Suppress("DEPRECATION")
            val wearableExtender = Notification.WearableExtender(notification)
            val wearableActions = wearableExtender.actions
            if (!wearableActions.isNullOrEmpty()) {
                val wearableIconCount = min(wearableActions.size, maxActions - 1)
                for (i in 0 until wearableIconCount) {
                    NotificationActionInfo.fromAction(wearableActions[i], context).let(actions::add)
                }
            }
        }

        if (actions.isEmpty()) {
            val notificationActions = notification.actions
            if (!notificationActions.isNullOrEmpty()) {
                val iconActionCount = min(notificationActions.size, maxActions - 1)
                for (i in 0 until iconActionCount) {
                    NotificationActionInfo.fromAction(notificationActions[i], context).let(actions::add)
                }
            }
        }

        // With 3 icon actions, 1 slot remains, so at most 1 ranking action is added; with no icon
        // actions, min(4, 2) allows 2.
        val remainingActionSlots = maxActions - actions.size
        val maxSuggestions = min(remainingActionSlots, maxSuggestionActions)
        if (maxSuggestions > 0 && ranking.actions.isNotEmpty() && FeatureFlags.replySuggestions) {
            val suggestionCount = min(ranking.actions.size, maxSuggestions)
            for (i in 0 until suggestionCount) {
                actions.add(NotificationActionInfo.fromAction(ranking.actions[i], context))
            }
        }

        if (suggestions.isNotEmpty()) {
            actions.addAll(suggestions)
        }

        return actions
    }

    /**
     * Consecutive messages from the same sender merge into one group, using TextUtils.equals, so
     * two null senders also match. For example, senders A, A, B, A give three groups.
     */
    private fun groupMessages(messageStyles: List<MessageStyle>): List<NotificationMessageGroup> {
        if (messageStyles.size < 2) {
            return if (messageStyles.isNotEmpty()) {
                val firstStyle = messageStyles.first()
                listOf(NotificationMessageGroup(firstStyle.senderName, firstStyle))
            } else {
                emptyList()
            }
        }
        // The capacity of 6 only sizes the initial array; the list still grows past it.
        val messageGroups: MutableList<NotificationMessageGroup> = ArrayList(6)
        var lastGroup: NotificationMessageGroup? = null
        var lastSender: CharSequence? = null
        for (messageStyle in messageStyles) {
            val groupSender = messageStyle.senderName
            if (lastGroup != null && TextUtils.equals(groupSender, lastSender)) {
                lastGroup.addMessage(messageStyle)
            } else {
                lastGroup = NotificationMessageGroup(groupSender, messageStyle)
                lastSender = groupSender
                messageGroups.add(lastGroup)
            }
        }
        return messageGroups
    }

    /**
     * Does nothing when the messaging flag is on. The half-size separator is added only when text
     * is already present, so a summary on its own has no leading blank lines.
     */
    private fun appendSummary(extras: Bundle, builder: SpannableStringBuilder) {
        if (!FeatureFlags.messaging) {
            val summaryText = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)
            if (!summaryText.isNullOrEmpty()) {
                if (builder.isNotEmpty()) {
                    builder.append("\n").append("\n", smallTextSpan(), 0)
                }
                builder.append(summaryText)
            }
        }
    }

    /**
     * Each call returns a new span because setting the same span object a second time on a
     * Spannable moves it instead of adding another copy.
     */
    private fun smallTextSpan(): MetricAffectingSpan {
        return RelativeSizeSpan(0.5f)
    }

    private fun removeAppearanceSpans(builder: SpannableStringBuilder) {
        val spans = builder.getSpans(0, builder.length, TextAppearanceSpan::class.java)
        for (span in spans) {
            builder.removeSpan(span)
        }
    }

    /**
     * Carries the messaging title, body and avatar into the constructor, where each overrides the
     * plain-extras value when present.
     */
    private class PreparedContent(val title: CharSequence?, val body: CharSequence, val icon: Drawable?)
}

/** The title line, with the sub text joined to it. */
fun NotificationContent.getHeaderText(): CharSequence? = title

fun NotificationContent.getText(): CharSequence = text

fun NotificationContent.getSmallIcon(): Drawable? = smallIcon

/**
 * Replaces the icon loaded in init, for example when richIcons is off and the caller supplies its
 * own.
 */
fun NotificationContent.setSmallIcon(icon: Drawable?) {
    smallIcon = icon
}

fun NotificationContent.getLargeIcon(): Drawable? = largeIcon

fun NotificationContent.getPicture(): Drawable? = bigPicture

/** Set once suggestions were requested for this content. */
fun NotificationContent.getSuggestionsLoaded(): AtomicBoolean = guard

/** Whether the theme was last applied dark; null before it was applied. */
fun NotificationContent.getDarkTheme(): Boolean? = darkTheme

/**
 * After the first call, getDarkTheme no longer returns null.
 */
fun NotificationContent.setDarkTheme(dark: Boolean) {
    darkTheme = dark
}

fun NotificationContent.getIconColor(): Int = iconColor

fun NotificationContent.setIconColor(color: Int) {
    iconColor = color
}

/** The chip background from the notification's accent color, used in light mode. */
fun NotificationContent.getDefaultActionBackground(): ColorStateList = backgroundTint

fun NotificationContent.getActionBackground(): ColorStateList? = actionBackground

fun NotificationContent.setActionBackground(background: ColorStateList?) {
    actionBackground = background
}

/** The action that takes a text reply, if the notification has one. */
fun NotificationContent.getReplyAction(): NotificationAction? = replyAction

/** The actions shown as chips, the reply action first. */
fun NotificationContent.getActions(): List<NotificationActionInfo> = actions
