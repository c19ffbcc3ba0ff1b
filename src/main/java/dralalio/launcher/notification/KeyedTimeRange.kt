package dralalio.launcher.notification

/**
 * Setters are private, so outside code only reads these fields. The listener fills them through
 * the constructor and [end].
 */
class KeyedTimeRange {
  var value: String? = null
    private set
  var startTime: Long = 0
    private set
  var endTime: Long = 0
    private set
  var key: String? = null
    private set

  constructor(key: String?, value: String?, startTime: Long) {
    this.key = key
    this.value = value
    this.startTime = startTime
    endTime = startTime
  }

  /** Marks when the notification was last seen: when it was removed. */
  fun end(time: Long) {
    endTime = time
  }
}

/** One notification of the history: its text, its key and when it was shown. */
typealias NotificationHistoryEntry = KeyedTimeRange

/** A notification of the history, as the messenger lookup reads it. */
typealias NotificationEntry = KeyedTimeRange
