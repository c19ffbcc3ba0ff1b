package dralalio.launcher.notification

/**
 * Setters are private, so outside code only reads these fields. They start as null and 0.
 */
class KeyedTimeRange2 {
  var value: String? = null
    private set
  var startTime: Long = 0
    private set
  var endTime: Long = 0
    private set
  var key: String? = null
    private set
}

/** One notification of the history: its text, its key and when it was shown. */
typealias NotificationHistoryEntry = KeyedTimeRange2

/** A notification of the history, as the messenger lookup reads it. */
typealias NotificationEntry = KeyedTimeRange2
