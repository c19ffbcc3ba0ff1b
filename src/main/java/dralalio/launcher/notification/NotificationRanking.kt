package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import dralalio.launcher.util.FeatureFlags

/**
 * Snapshot of one ranking. Fields gated by a feature flag that is off fall back to fixed defaults
 * (true, false, null or empty) instead of reading the ranking. A [NotificationItem] is built with
 * one.
 */
class NotificationRanking(sbn: StatusBarNotification, ranking: NotificationListenerService.Ranking) {
  val canShowBadge = if (FeatureFlags.channelFlag) ranking.canShowBadge() else true
  val suspended = if (FeatureFlags.suspendedFlag) ranking.isSuspended else false
  private val matchesInterruptionFilter = ranking.matchesInterruptionFilter()
  val channelId = if (FeatureFlags.channelFlag) ranking.channel.id else null
  val parentChannelId = if (FeatureFlags.parentChannelFlag) ranking.channel.parentChannelId else null
  private val channelName = if (FeatureFlags.channelFlag) ranking.channel.name else null
  private val hasUserSetImportance = if (FeatureFlags.smartFlag) ranking.channel.hasUserSetImportance() else false
  private val userSentiment = if (FeatureFlags.suspendedFlag) ranking.userSentiment else null
  /**
   * A null list or a disabled flag both become an empty list, so equals and hashCode can read
   * sizes without null checks.
   */
  val smartReplies = (if (FeatureFlags.smartFlag) ranking.smartReplies else null) ?: emptyList()
  val smartActions = (if (FeatureFlags.smartFlag) ranking.smartActions else null) ?: emptyList()

  /**
   * Without the channel flag, importance comes from the legacy priority, e.g. PRIORITY_HIGH gives
   * IMPORTANCE_HIGH.
   */
  val importance = if (FeatureFlags.channelFlag) ranking.importance else importanceFromPriority(sbn.notification.priority)

  /** Whether the notification passes the current do-not-disturb filter. */
  fun matchesInterruptionFilter(): Boolean = matchesInterruptionFilter

  companion object {
    // Maps a legacy notification priority to a channel importance level.
    fun importanceFromPriority(priority: Int): Int {
      // PRIORITY_MIN and any unrecognised value both map to IMPORTANCE_MIN.
      return when (priority) {
        Notification.PRIORITY_LOW -> NotificationManager.IMPORTANCE_LOW
        Notification.PRIORITY_DEFAULT -> NotificationManager.IMPORTANCE_DEFAULT
        Notification.PRIORITY_HIGH, Notification.PRIORITY_MAX -> NotificationManager.IMPORTANCE_HIGH
        else -> NotificationManager.IMPORTANCE_MIN
      }
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is NotificationRanking) return false

    // Only the counts of smart actions and replies are compared, so two rankings with different
    // replies of equal number are equal.
    if (smartActions.size != other.smartActions.size) return false
    if (smartReplies.size != other.smartReplies.size) return false
    if (canShowBadge != other.canShowBadge) return false
    if (suspended != other.suspended) return false
    if (matchesInterruptionFilter != other.matchesInterruptionFilter) return false
    if (channelId != other.channelId) return false
    if (parentChannelId != other.parentChannelId) return false
    if (channelName != other.channelName) return false
    if (hasUserSetImportance != other.hasUserSetImportance) return false
    if (userSentiment != other.userSentiment) return false
    if (importance != other.importance) return false

    return true
  }

  override fun hashCode(): Int {
    var result = canShowBadge.hashCode()
    result = 31 * result + suspended.hashCode()
    result = 31 * result + matchesInterruptionFilter.hashCode()
    result = 31 * result + (channelId?.hashCode() ?: 0)
    result = 31 * result + (parentChannelId?.hashCode() ?: 0)
    result = 31 * result + (channelName?.hashCode() ?: 0)
    result = 31 * result + hasUserSetImportance.hashCode()
    result = 31 * result + (userSentiment?.hashCode() ?: 0)
    // Sizes rather than contents keep hashCode consistent with equals.
    result = 31 * result + smartReplies.size
    result = 31 * result + smartActions.size
    result = 31 * result + importance
    return result
  }
}

fun NotificationRanking.getImportance(): Int = importance

fun NotificationRanking.isSuspended(): Boolean = suspended

fun NotificationRanking.getChannelId(): String? = channelId

/** The conversation a notification belongs to: its channel's parent channel, if any. */
fun NotificationRanking.getConversationId(): String? = parentChannelId

fun NotificationRanking.getSmartActions(): List<Notification.Action> = smartActions

fun NotificationRanking.getSmartReplies(): List<CharSequence> = smartReplies

/** The system's suggested replies, offered before the input's own choices. */
val NotificationRanking.suggestedReplies: List<CharSequence>
    get() = smartReplies

/** The system's suggested actions, shown after the notification's own. */
val NotificationRanking.actions: List<Notification.Action>
    get() = smartActions
