/*
 * Accepts an intent only when it holds both the bundle extra and the string blurb extra. Any
 * runtime exception while either extra is read makes the answer false instead of reaching the
 * caller.
 */
package weather

import android.content.Intent

/**
 * Checks the intents of the Locale plug-in API (com.twofortyfouram.locale) that open the
 * launcher's action settings.
 */
object PluginIntentHelper {
    const val EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE"
    const val EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB"

    /**
     * True when the intent carries a saved setting: a bundle and its blurb.
     */
    fun isValid(intent: Intent): Boolean {
        return try {
            intent.getBundleExtra(EXTRA_BUNDLE) != null && intent.getStringExtra(EXTRA_BLURB) != null
        } catch (e: RuntimeException) {
            // A bundle from another app that cannot be unparcelled is not valid.
            false
        }
    }
}
