package dralalio.launcher.util

/**
 * A server answered with an HTTP status other than the one the call expects.
 */
class HttpException(val code: Int) : Exception("HTTP status $code")
