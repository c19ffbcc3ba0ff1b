/*
 * Holds the JSON media type with UTF-8 charset, parsed once, for OkHttp request bodies.
 */
package dralalio.launcher.util

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

/**
 * Media types of the request bodies the app sends.
 */
object MediaTypes {
    val json: MediaType = "application/json; charset=utf-8".toMediaType()
}
