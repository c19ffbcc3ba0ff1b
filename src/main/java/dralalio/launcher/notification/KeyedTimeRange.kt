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
