package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.text.PrecomputedTextCompat

import com.google.android.material.chip.Chip

import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.util.ActivityOptionsHelper
import dralalio.launcher.util.AppLauncher
import dralalio.launcher.util.ViewUtils
import dralalio.launcher.util.FeatureFlags

import weather.ItemInfo as AppEntry
import weather.HsiAdapter
import common.LauncherSettings
import weather.Logger
import common.NotificationAdapter
import weather.PackageUser
import common.Theme
import common.childAt
import common.dimension
import common.addNewTaskFlag
import shared.boundsOnScreen
import common.setChildCount
import common.themeColor

import java.util.concurrent.atomic.AtomicReference

/**
 * A wrapper around [StatusBarNotification]
 */
class NotificationItem
constructor(val context: Context, val statusBarNotification: StatusBarNotification, val ranking: NotificationRanking, val suggestions: Collection<NotificationActionInfo> = emptyList()) {

    var dismissed = false
        private set
    val packageUser: PackageUser
    val notification: Notification
    val extras: Bundle
    val category: String?
    val template: String?
    private val keyHash: Int
    val groupSummary: Boolean
    val clearable: Boolean
    private val importance: Int
    private val displayMode: Int
    val content: NotificationSummary by lazy {
        // Only parse the notification content when it is first requested
        NotificationSummary(this)
    }
    private val cachedState = AtomicReference<NotificationContent>()
    val conversation: Boolean

    // Media-style notifications and notifications with a custom view
    val isMedia: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        template == "android.app.Notification\$MediaStyle"
                || category == "transport"
                || extras.get("android.mediaSession") != null
                || extras.getBoolean("android.contains.customView", false)
    }

    val key: String
        get() {
            return statusBarNotification.key
        }

    init {
        packageUser = PackageUser(statusBarNotification)
        notification = statusBarNotification.notification
        extras = notification.extras
        category = notification.category
        template = extras.getString("android.template")
        keyHash = key.hashCode()
        // Only the summary notification of a group counts.
        groupSummary = notification.group != null && notification.flags and Notification.FLAG_GROUP_SUMMARY != 0
        clearable = (notification.flags and Notification.FLAG_ONGOING_EVENT) == 0
        importance = ranking.getImportance()
        displayMode = computeDisplayMode()
        // Message-category notifications are never flagged here; the people flag is checked before
        // the conversation flag.
        conversation = if (category == Notification.CATEGORY_MESSAGE) {
            false
        } else if (FeatureFlags.FEATURE_PEOPLE_NOTIFICATIONS) {
            extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION)
        } else if (FeatureFlags.FEATURE_CONVERSATION_NOTIFICATIONS) {
            extras.containsKey(Notification.EXTRA_CONVERSATION_TITLE)
        } else {
            false
        }
    }

    // Copies with the same context and notification but may swap the ranking or suggestions; the
    // copy parses its content and builds its state anew.
    constructor(other: NotificationItem,
                ranking: NotificationRanking = other.ranking,
                suggestionActions: Collection<NotificationActionInfo> = other.suggestions) : this(other.context, other.statusBarNotification, ranking, suggestionActions) {

    }

    val postTime: Long
        get() = statusBarNotification.postTime

    val time: Long
        get() = notification.`when`

    val group: String?
        get() = notification.group

    // The notification's color after adjustment by [HsiAdapter]
    val color: Int
        get() = HsiAdapter.ensureContrast(notification.color, -1, true, 3.0)

    fun isDisplayable(): Boolean {
        return displayMode > 0
    }

    fun isExpandable(): Boolean {
        return displayMode > 1
    }

    fun isChat(): Boolean {
        return displayMode == 3
    }

    // No-op
    fun setRemovalTime(time: Long?) {
    }

    // No-op
    fun setRemovalReason(reason: Int?) {
    }

    fun markDismissed() {
        dismissed = true
    }

    /**
     * 0 for templates that can't be shown, 1 for plain display, 2 for richer display and
     * 3 for conversations.
     */
    private fun computeDisplayMode(): Int {
        // A template outside STYLE_CLASS_NAMES means not displayable; a missing template is
        // allowed.
        if (template != null && template !in STYLE_CLASS_NAMES) {
            return 0
        }
        var mode = 1
        // Filtered-out, suspended, ongoing or minimum-importance notifications stay at plain
        // display (1).
        if (ranking.matchesInterruptionFilter() && !ranking.isSuspended()) {
            val min = importance == NotificationManager.IMPORTANCE_MIN
            if (clearable && !min) {
                // A conversation id makes it a chat regardless of category.
                if (ranking.getConversationId() != null) {
                    return 3
                }
                mode = when (category) {
                    Notification.CATEGORY_MESSAGE -> {
                        3
                    }
                    in PLAIN_CATEGORIES -> {
                        1
                    }
                    else -> {
                        2
                    }
                }
            }
        }
        return mode
    }

    /**
     * Whether this notification may be dismissed.
     */
    fun isDismissible(): Boolean {
        // Ongoing notifications are never dismissible, even with all actions shown.
        if (!clearable) {
            return false
        }
        if (LauncherSettings.showAllNotificationActions()) {
            return true
        }
        if (importance == NotificationManager.IMPORTANCE_HIGH) {
            return false
        }
        // Otherwise only uncategorized notifications or those in DISMISSIBLE_CATEGORIES may
        // be dismissed.
        return category == null || category in DISMISSIBLE_CATEGORIES
    }

    /**
     * Tries to clear the notification and returns `true` if successful.
     */
    fun dismiss(host: LauncherImpl, force: Boolean): Boolean {
        // force bypasses the clearable check, so open can remove an ongoing auto-cancel
        // notification.
        if (!clearable && !force) {
            return false
        }
        return host.notificationManager.dismiss(this)
    }

    private fun isAutoCancel(): Boolean {
        return notification.flags and Notification.FLAG_AUTO_CANCEL != 0
    }

    /**
     * Sends the notification's content intent, or its full-screen intent if there is none,
     * and returns `true` if it was sent.
     */
    fun open(host: LauncherImpl, view: View): Boolean {
        // Falls back to the full-screen intent when there is no content intent.
        val intent = notification.contentIntent ?: notification.fullScreenIntent
        if (AppLauncher.sendPendingIntent(context, view, intent, null)) {
            // Remove the notification if it was set to auto-cancel
            if (isAutoCancel()) {
                dismiss(host, true)
            }
        } else {
            Logger.launchFailed(context)
            return false
        }
        // Still true when the auto-cancel dismiss fails; only the launch result counts.
        return true
    }

    /**
     * Starts the Settings activity with this notification's channel or app's notification page
     * highlighted.
     * @param referringView The view that initiated the click action.
     * @param fromAppSettings Whether to highlight the entire app's notification settings. Otherwise
     * highlights this notification's channel.
     */
    fun openSettings(referringView: View? = null, fromAppSettings: Boolean = true) {
        val channelId = ranking.getChannelId()

        val settingsAction: String
        val intent: Intent
        if (fromAppSettings) {
            settingsAction = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent = Intent(settingsAction)
            // The channel id goes both as a top-level extra and inside the fragment args bundle so
            // the settings page can highlight the channel.
            val fragmentArgKey = ":settings:fragment_args_key"
            intent.putExtra(fragmentArgKey, channelId)
            val args = Bundle()
            args.putString(fragmentArgKey, channelId)
            intent.putExtra(":settings:show_fragment_args", args)
        } else {
            settingsAction = Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
            intent = Intent(settingsAction).putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        }

        val launchIntent = intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageUser.packageName)
        launchIntent.addNewTaskFlag()
        launchIntent.setSourceBounds(referringView?.boundsOnScreen)
        val options = ActivityOptionsHelper.fromView(referringView)
                ?: ActivityOptionsHelper.defaultBundle(context)
        // Launch failures are logged and not rethrown.
        try {
            context.startActivity(launchIntent, options)
        } catch (e: ActivityNotFoundException) {
            Logger.launchFailed(context)
        } catch (e: Exception) {
            Logger.error(context, e)
        }
    }

    // Equality and hashing use the key only, so items rebuilt for the same notification compare
    // equal.
    override fun hashCode(): Int {
        return keyHash
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is NotificationItem) {
            false
        } else hasSameKey(other)
    }

    fun isSameKey(other: NotificationItem): Boolean {
        // Stricter than equals: the post time and channel ranking must also match.
        return this === other || hasSameKey(other) && postTime == other.postTime && ranking == other.ranking
    }

    fun isSameNotification(other: NotificationItem): Boolean {
        return this === other || hasSameKey(other)
    }

    fun hasSameSmartActions(other: NotificationItem): Boolean {
        return ranking.getSmartActions().size == other.ranking.getSmartActions().size
                && ranking.getSmartReplies().size == other.ranking.getSmartReplies().size
    }

    fun hasSameKey(other: NotificationItem): Boolean {
        // Compares the cached hashes first so most mismatches skip the string comparison.
        return keyHash == other.keyHash && key == other.key
    }

    // Lets callers match a key whose hash they computed once, without building an item.
    fun matches(otherKey: String, otherKeyHash: Int): Boolean {
        return keyHash == otherKeyHash && key == otherKey
    }

    private fun getSortKey(): String? {
        return notification.sortKey
    }

    private fun isContentVisible(): Boolean {
        return true
    }

    fun hasLargeIcon(): Boolean {
        return FeatureFlags.FEATURE_ICONS && notification.getLargeIcon() != null
    }

    fun loadLargeIcon(): Drawable? {
        return if (FeatureFlags.FEATURE_ICONS) {
            notification.getLargeIcon()?.loadDrawable(context)
        } else {
            null
        }
    }

    fun getIconColor(dark: Boolean): Int {
        return if (dark) {
            ContextCompat.getColor(context, R.color.on_background_dark)
        } else if (color != 0) {
            color
        } else {
            ContextCompat.getColor(context, R.color.notification_icon_default_color)
        }
    }

    // Creates the summary on first use and caches it in this item. Copies made through the
    // secondary constructor start with an empty cache of their own.
    fun getOrCreateState(): NotificationContent {
        val current = cachedState.get()
        if (current != null) {
            return current
        }
        val state = NotificationContent(this)
        cachedState.compareAndSet(null, state)
        return cachedState.get()
    }

    /**
     * Returns a copy of this notification with generated suggestions, or `null` if suggestions
     * were already requested or none could be generated.
     */
    fun withSuggestions(): NotificationItem? {
        val state = getOrCreateState()
        // The loaded flag is set before generating, so each state tries at most once, even when
        // nothing is generated.
        if (state.getSuggestionsLoaded().getAndSet(true)) {
            return null
        }
        val generated = SuggestedActions.suggestActions(state.getText(), time, context)
        if (generated.isEmpty()) {
            return null
        }
        val item = NotificationItem(this, suggestionActions = generated)
        // Marks the copy's fresh state as loaded too, so calling this on the copy returns null
        // instead of generating again.
        item.getOrCreateState().getSuggestionsLoaded().getAndSet(true)
        return item
    }

    fun updateTimer(now: Long): Boolean {
        // False when the content has no timer.
        return content.getTimer()?.update(now) ?: false
    }

    private fun getTimerText(): CharSequence? {
        return content.getTimer()?.getText()
    }

    // Orders by display mode, then importance, then the newer `when` time.
    private fun outranks(other: NotificationItem): Boolean {
        if (displayMode != other.displayMode) {
            return displayMode > other.displayMode
        }
        if (importance != other.importance) {
            return importance > other.importance
        }
        return time > other.time
    }

    // Higher importance wins first, then the sort key in ascending order. An item with a sort key
    // beats one without, and when both lack one neither outranks the other.
    fun outranksInSort(other: NotificationItem): Boolean {
        if (importance != other.importance) {
            return importance > other.importance
        }
        val sortKey = getSortKey()
        val otherSortKey = other.getSortKey()
        if (sortKey != null && otherSortKey != null) {
            val order = sortKey.compareTo(otherSortKey)
            if (order != 0) {
                return order < 0
            }
            return outranks(other)
        }
        return sortKey != null
    }

    // Group names rank in descending order, the summary leads its group, and grouped items beat
    // ungrouped ones.
    fun outranksInGroup(other: NotificationItem): Boolean {
        val group = group
        val otherGroup = other.group
        if (group != null && otherGroup != null) {
            val order = group.compareTo(otherGroup)
            if (order != 0) {
                return order > 0
            }
            if (groupSummary && !other.groupSummary) {
                return true
            }
            if (!groupSummary && other.groupSummary) {
                return false
            }
            return outranksInSort(other)
        }
        return group != null
    }

    fun bind(host: LauncherImpl, holder: NotificationAdapter.ItemHolder, skipReplyAction: Boolean) {
        val state = cachedState.get()
        // getOrCreateState must have been called on this item before binding; otherwise this
        // throws IllegalArgumentException.
        require(state != null)
        // Runs before the header and actions are bound because it sets the icon color, action
        // background and tinted small icon they read.
        updateTheme(holder.root.context, state)
        bindHeader(holder, state)
        bindBody(holder, state)
        bindActions(host, holder, state, skipReplyAction)
    }

    fun bindPreview(app: AppEntry, holder: NotificationAdapter.HeaderHolder) {
        val content = this.content
        val title = content.getTitle()
        val text = content.getText()
        bindTimer(holder)
        holder.getHeader().text = app.getLabel()
        val showTitle = isContentVisible() && !title.isNullOrEmpty()
        val showText = isContentVisible() && text.isNotEmpty()
        val titleView = holder.getTitle()
        if (showTitle) {
            titleView.visibility = View.VISIBLE
            titleView.text = title
        } else {
            titleView.visibility = View.GONE
        }
        val textView = holder.getText()
        if (showText) {
            textView.visibility = View.VISIBLE
            // Chats show up to three lines of text, others one; maxLines is assigned only when it
            // changes.
            val maxLines = if (isChat()) 3 else 1
            if (textView.maxLines != maxLines) {
                textView.maxLines = maxLines
            }
            textView.text = text
        } else {
            textView.visibility = View.GONE
        }
    }

    fun bindTimer(holder: NotificationAdapter.HeaderHolder) {
        val timerText = getTimerText()
        val hasTimer = !timerText.isNullOrEmpty()
        holder.getTimerSeparator().visibility = if (hasTimer) View.VISIBLE else View.GONE
        val timerView = holder.getTimer()
        if (hasTimer) {
            timerView.visibility = View.VISIBLE
            timerView.text = timerText
        } else {
            timerView.visibility = View.GONE
        }
    }

    private fun bindHeader(holder: NotificationAdapter.ItemHolder, state: NotificationContent) {
        val headerText = state.getHeaderText()
        val fallbackText = content.getHeaderText()
        val smallIcon = state.getSmallIcon()
        val hasHeaderText = !headerText.isNullOrEmpty()
        val headerView = holder.getHeader()
        if (hasHeaderText || !fallbackText.isNullOrEmpty()) {
            headerView.visibility = View.VISIBLE
            // The state's header text is preferred, with the content's header as a fallback.
            headerView.text = if (hasHeaderText) headerText else fallbackText
        } else {
            headerView.visibility = View.GONE
        }
        bindTimer(holder)
        val smallIconView = holder.getSmallIcon()
        // The small icon is only shown when there is no large icon
        if (state.getLargeIcon() == null && smallIcon != null) {
            smallIconView.visibility = View.VISIBLE
            smallIconView.setImageDrawable(smallIcon)
        } else {
            smallIconView.visibility = View.GONE
        }
    }

    private fun bindBody(holder: NotificationAdapter.ItemHolder, state: NotificationContent) {
        val largeIcon = state.getLargeIcon()
        val picture = state.getPicture()
        val text = state.getText()
        val largeIconView = holder.getLargeIcon()
        if (largeIcon != null) {
            largeIconView.visibility = View.VISIBLE
            largeIconView.setImageDrawable(largeIcon)
        } else {
            largeIconView.visibility = View.GONE
        }
        holder.getTitle().visibility = View.GONE
        val textView = holder.getText()
        if (text.isNotEmpty()) {
            textView.visibility = View.VISIBLE
            // The text is measured off the main thread through PrecomputedTextCompat using the
            // view's own metrics.
            textView.setTextFuture(PrecomputedTextCompat.getTextFuture(text, textView.textMetricsParamsCompat, null))
        } else {
            textView.visibility = View.GONE
        }
        val pictureView = holder.getPicture()
        if (picture != null) {
            pictureView.visibility = View.VISIBLE
            pictureView.setImageDrawable(picture)
        } else {
            pictureView.visibility = View.GONE
        }
    }

    private fun updateTheme(context: Context, state: NotificationContent) {
        // Reapplies only when the theme has flipped since the last apply, so the small icon is not
        // tinted again on every bind.
        if (state.getDarkTheme() != Theme.isDark(context)) {
            applyTheme(context, state)
        }
    }

    private fun applyTheme(context: Context, state: NotificationContent) {
        val dark = Theme.isDark(context)
        // The icon color is stored before tinting because the tint reads it back from the state.
        state.setDarkTheme(dark)
        state.setIconColor(getIconColor(dark))
        val background = if (dark) {
            ColorStateList.valueOf(ContextCompat.getColor(this.context, R.color.background_secondary_dark))
        } else {
            state.getDefaultActionBackground()
        }
        state.setActionBackground(background)
        state.setSmallIcon(ViewUtils.tintDrawableSafe(state.getSmallIcon(), state.getIconColor()))
    }

    private fun onActionClick(host: LauncherImpl, state: NotificationContent, action: NotificationActionInfo, view: View): Boolean {
        // An action that shares its source with the reply action opens the reply UI instead of
        // firing its intent.
        val reply = state.getReplyAction()?.takeIf { action.getSourceAction() == it.getSourceAction() }
        if (reply != null) {
            return host.notificationManager.openReply(reply)
        }
        return AppLauncher.sendPendingIntent(context, view, action.getIntent())
    }

    /**
     * Shows one chip per action, followed by one chip per reply choice.
     */
    private fun bindActions(host: LauncherImpl, holder: NotificationAdapter.ItemHolder, state: NotificationContent, skipReplyAction: Boolean) {
        val actions = state.getActions()
        val reply = state.getReplyAction()
        // With a reply action and skipReplyAction set, the first action is left out. Example: 3
        // actions, a reply with 3 choices and skipping gives actionCount 2 and 5 chips: actions[1]
        // and actions[2] at indexes 0–1, choices 0–2 at indexes 2–4.
        val skipped = if (reply != null && skipReplyAction) 1 else 0
        val chips = holder.getActions()
        val actionCount = actions.size - skipped
        val choices = reply?.getChoices()
        val chipCount = (choices?.size ?: 0) + actionCount
        val viewContext = holder.root.context
        // Chips are reused across binds and the factory only builds missing ones, so every chip
        // field below is set on each bind.
        chips.setChildCount(chipCount) {
            Chip(viewContext).apply {
                typeface = host.fontManager.resolveTypeface(Typeface.DEFAULT_BOLD)
            }
        }
        val childCount = chips.childCount
        for (index in 0 until childCount) {
            if (index < actionCount) {
                val action = actions[index + skipped]
                val chip = chips.childAt(index) as Chip
                chip.text = action.getTitle()
                chip.tag = action
                chip.chipIcon = action.getIcon()
                chip.chipStrokeWidth = 0.0f
                chip.setTextColor(state.getIconColor())
                chip.chipBackgroundColor = state.getActionBackground()
                chip.setOnClickListener { onActionClick(host, state, action, it) }
            } else {
                val background = ColorStateList.valueOf(chips.context.themeColor(R.attr.backgroundColor))
                val strokeWidth = context.dimension(R.dimen.notification_reply_chip_stroke_width)
                // Only reached when there are more chips than actions, which requires choices to
                // be non-null.
                val choice = choices!![index - actionCount]
                val chip = chips.childAt(index) as Chip
                chip.text = choice
                chip.tag = choice
                chip.chipIcon = null
                chip.chipStrokeWidth = strokeWidth
                chip.setTextColor(chips.context.themeColor(R.attr.onBackgroundSecondaryColor))
                chip.chipBackgroundColor = background
                // Sends the chip's text as it is when clicked.
                chip.setOnClickListener { host.notificationManager.sendReply(reply, chip.text) }
            }
        }
    }

    /** Whether the notification's row can be selected, to be dismissed. */
    fun isSelectable(): Boolean = isDismissible()

    /** Drags the notification's text out of [view], e.g. into another app. */
    fun startDrag(view: View) {
        val text = "${content.getTitle() ?: ""}\n${content.getText()}".trim()
        val clip = ClipData.newPlainText(content.getHeaderText() ?: "", text)
        view.startDragAndDrop(clip, View.DragShadowBuilder(view), this, View.DRAG_FLAG_GLOBAL)
    }

    /** Whether the row must be laid out again for a new width: its picture scales with it. */
    fun shouldResize(host: LauncherImpl, force: Boolean): Boolean =
        force || cachedState.get()?.getPicture() != null

    /** Same dismissed state and display mode. */
    fun hasSameFlags(other: NotificationItem): Boolean =
        dismissed == other.dismissed && displayMode == other.displayMode

    /** Sorts at the same place: same group and post time. */
    fun hasSamePosition(other: NotificationItem): Boolean =
        group == other.group && postTime == other.postTime

    /** Opens the notification's content, as [open]. */
    fun openContent(host: LauncherImpl, view: View): Boolean = open(host, view)

    /** Whether an event on the row is ignored: the notification is dismissed (unless [includeDismissed]). */
    fun shouldIgnore(host: LauncherImpl, includeDismissed: Boolean): Boolean = dismissed && !includeDismissed

    /** Whether the time label must be refreshed at [target]. */
    fun isRefreshDue(target: Long): Boolean = content.getTimer()?.isUpdateDue(target) ?: false

    /** Binds the row at [position]: the whole notification when the row is expanded, else its title. */
    fun bindContent(position: Int, holder: HsiAdapter.NotificationViewHolder) {
        if (holder.launcher.tiles.isExpanded(position)) {
            bind(holder.launcher, holder, false)
        } else {
            bindTitle(holder)
        }
    }

    /** Binds the compact form: app name, time, title and text. */
    fun bindTitle(holder: HsiAdapter.NotificationViewHolder) {
        val views = itemHolderOf(holder)
        views.getHeader().text = content.getHeaderText()
        bindTimer(views)
        val title = content.getTitle()
        views.getTitle().visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        views.getTitle().text = title
        views.getText().text = content.getText()
    }

    /** Binds the whole notification into a home list row. */
    fun bind(host: LauncherImpl, holder: HsiAdapter.NotificationViewHolder, skipReplyAction: Boolean) {
        getOrCreateState()
        bind(host, itemHolderOf(holder), skipReplyAction)
    }

    /** The notification views of [holder]'s row, looked up once and kept with the row. */
    private fun itemHolderOf(holder: HsiAdapter.NotificationViewHolder): NotificationAdapter.ItemHolder {
        val row = holder.itemView
        return row.getTag(R.id.notification_actions) as? NotificationAdapter.ItemHolder
            ?: NotificationAdapter.ItemHolder(row).also { row.setTag(R.id.notification_actions, it) }
    }

    /** The app and user that posted the notification. */
    val user: PackageUser
        get() = packageUser

    /** The texts shown for this notification. */
    val texts: NotificationSummary
        get() = content

    /** The notification's color, adjusted for contrast. */
    val accentColor: Int
        get() = color

    val isConversation: Boolean
        get() = conversation

    /** Whether the notification is shown with its whole text rather than one line. */
    val isFullHeight: Boolean
        get() = isExpandable()

    /** The time the notification is about (`Notification.when`). */
    val `when`: Long
        get() = time

    /**
     * A silent notification that still shows in the tray (clearable, low importance): the kind
     * the low-priority batching holds back.
     */
    val isVisibleInTray: Boolean
        get() = clearable && importance == NotificationManager.IMPORTANCE_LOW

    /** This notification with its smart actions added, or null (see [withSuggestions]). */
    fun createChildGroup(): NotificationItem? = withSuggestions()

    fun isDismissed(): Boolean = dismissed

    fun isGroupSummary(): Boolean = groupSummary

    @JvmName("groupKey")
    fun getGroup(): String? = group

    /** Whether this item heads a stack in the home screen's notification list. */
    fun isStacked(): Boolean = isDisplayable()

    /** Marks this item dismissed, e.g. when its whole group is dismissed. */
    fun dismiss() = markDismissed()

    /** The same notification, posted at the same time with the same ranking. */
    infix fun isEquivalentTo(other: NotificationItem): Boolean = isSameKey(other)

    /** Whether this item sorts before [other] within one group. */
    infix fun isOrderedBefore(other: NotificationItem): Boolean = outranksInSort(other)

    /** Whether this item sorts before [other] in an app's list, where groups stay together. */
    infix fun isGroupedBefore(other: NotificationItem): Boolean = outranksInGroup(other)

    override fun toString(): String
            = "${content.getHeaderText()}: ${content.getTitle()} - ${content.getText()}"

    companion object {
        private val PLAIN_CATEGORIES = setOf("promo", "sys", "progress", "err", "service")
        private val PERSONAL_CATEGORIES = setOf("email", "call", "social", "event", "reminder")
        private val STYLE_CLASS_NAMES = setOf(
                "android.app.Notification\$Style",
                "android.app.Notification\$MessagingStyle",
                "android.app.Notification\$BigTextStyle",
                "android.app.Notification\$InboxStyle",
                "android.app.Notification\$BigPictureStyle")
        private val DISMISSIBLE_CATEGORIES = setOf("social", "recommendation", "promo")
        private val SYSTEM_REMOVAL_REASONS = setOf(4, 5, 6, 13, 14, 15, 18)
    }
}
