// Stand-in for Firebase Installations' token result (com.google.firebase:firebase-installations),
// which is not served here.
package com.google.firebase.installations

abstract class InstallationTokenResult {
    abstract val token: String

    abstract val tokenExpirationTimestamp: Long
}
