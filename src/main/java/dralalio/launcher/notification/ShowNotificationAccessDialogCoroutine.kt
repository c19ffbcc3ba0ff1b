/*
 * Takes the item held in a shared reference and returns the result of loading its icon
 * asynchronously.
 */
package dralalio.launcher.notification

import kotlin.jvm.internal.Ref
import weather.ItemInfo

class ShowNotificationAccessDialogCoroutine(
    private val ref: Ref.ObjectRef<*>
) {
    suspend fun invokeSuspend(): Any? {
        // The reference must already hold an item before this runs, or the following line throws.
        val item = ref.element as ItemInfo?
        return item!!.loadIconAsync()
    }
}
