package dralalio.launcher.util

/**
 * A request to one of the app's servers could not be made or its answer could not be read.
 * [retryable] tells whether the same request may succeed later.
 */
class ServerConnectionException(
    val retryable: Boolean,
    cause: Throwable?,
    message: String? = cause?.message
) : Exception(message, cause)
