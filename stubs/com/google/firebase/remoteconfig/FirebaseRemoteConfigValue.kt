// Stand-in for Firebase Remote Config's value type (com.google.firebase:firebase-config), which is
// not served here: a value read from the defaults, with the source it came from.
package com.google.firebase.remoteconfig

/**
 * Unlike Remote Config's value interface, this one has no asByteArray.
 */
interface FirebaseRemoteConfigValue {
    /** One of [FirebaseRemoteConfig.VALUE_SOURCE_STATIC], `_DEFAULT` or `_REMOTE`. */
    val source: Int

    fun asString(): String

    fun asLong(): Long

    fun asDouble(): Double

    fun asBoolean(): Boolean
}
