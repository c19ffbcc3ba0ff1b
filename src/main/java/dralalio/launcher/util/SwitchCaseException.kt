package dralalio.launcher.util

/**
 * Thrown by a `when` that meets a value none of its branches handles. The value, or a message
 * describing it, becomes the exception message.
 */
class SwitchCaseException(value: Any?) : IllegalStateException("Unhandled case: $value")
