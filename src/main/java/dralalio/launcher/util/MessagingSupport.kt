package dralalio.launcher.util

/**
 * Messages name their sender as a `Person` ("sender_person") rather than as plain text
 * ("sender") from Android P on.
 */
val personSenderSupported: Boolean
    get() = FeatureFlags.modernMessaging
