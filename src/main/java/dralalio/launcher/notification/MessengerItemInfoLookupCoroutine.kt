package dralalio.launcher.notification

import kotlin.jvm.internal.Ref
import weather.ArrayUtil
import weather.MessengerItemLookup

class MessengerItemInfoLookupCoroutine(
    private val entry: NotificationEntry,
    private val lookupRef: Ref.ObjectRef<*>
) {
    suspend fun invokeSuspend(): String {
        // The cast is non-nullable, so a null or non-MessengerItemLookup element throws
        // ClassCastException here.
        val lookup = lookupRef.element as MessengerItemLookup
        // Falls back to the entry key when no matching item or name is found
        return ArrayUtil.firstOrNull(lookup.findMessengerItem(entry.key, entry.endTime))?.lookupName ?: entry.key.orEmpty()
    }
}
