/*
 * Holds the core component and serves the notification dialogs with two helpers. One is a
 * suspending lookup of the app name behind a history entry. The other is a link per device maker,
 * computed once from the build's manufacturer.
 */
package dralalio.launcher.notification

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import dralalio.launcher.core.CoreComponent
import java.util.Locale
import kotlin.jvm.internal.Ref
import weather.MessengerItemLookup

/**
 * Builds the notification dialogs: the notification history and the help for devices whose
 * maker stops background services (which breaks the listener and the lock screen service).
 */
class NotificationDialogFactory(val owner: CoreComponent) {

    val context: Context
        get() = owner.context

    /**
     * The name of the app that posted [entry], or the entry's key when the app is unknown. Runs
     * the lookup the history dump waits for.
     */
    suspend fun getMessenger(entry: NotificationHistoryEntry, packageManager: PackageManager, dump: StringBuilder): String {
        // The lookup is held in a reference object that the coroutine is built with.
        val lookupRef = Ref.ObjectRef<MessengerItemLookup>()
        lookupRef.element = MessengerItemLookup(packageManager)
        return MessengerItemInfoLookupCoroutine(entry, lookupRef).invokeSuspend()
    }

    /** Links to the "don't kill my app" pages that explain the device's background limits. */
    class ManufacturerLinks private constructor(manufacturer: String) {

        /** The page for this device's maker, e.g. https://dontkillmyapp.com/samsung. */
        val dontKillMyAppUrl: String = if (manufacturer.isEmpty()) {
            "https://dontkillmyapp.com/"
        } else {
            "https://dontkillmyapp.com/$manufacturer"
        }

        companion object {
            /**
             * Computed once, when the companion is first used. The manufacturer is lowercased in
             * the root locale and its spaces become hyphens, so "Some Maker" gives "some-maker";
             * an empty one gives the general page.
             */
            val instance = ManufacturerLinks(
                Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT).replace(' ', '-')
            )
        }
    }
}
