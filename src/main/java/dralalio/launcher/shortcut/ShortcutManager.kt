package dralalio.launcher.shortcut

import dralalio.launcher.util.FeatureFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather.Logger
import weather.SetPinResultQueue

class ShortcutManager : PinResultQueueCreator {

    private fun changeShortcutPinnedState(scope: CoroutineScope, item: ShortcutInfo, isPinned: Boolean) {
        scope.launch {
            // Only user 0 with the flag on takes the store path; every other user goes through the
            // database.
            if (item.userId == 0 && FeatureFlags.shortcutBroadcast) {
                // Main user with the flag set: update the pinned state through the shortcut store
                withContext(Dispatchers.IO) {
                    shortcutStore.updatePinned(user = item.owner, shortcuts = item.shortcutIds, pinned = isPinned)
                }
            } else {
                // Otherwise update the stored shortcut data and hand the result queue on
                withContext(Dispatchers.IO) {
                    // Created outside the try so a failure still leaves a queue to return.
                    val queue = SetPinResultQueue(launchers)
                    val processor = PinResultProcessor(launchers)
                    val shortcutDao = launchers.database.shortcutDao

                    try {
                        if (isPinned) {
                            // Pin the shortcut by enabling its pin state
                            shortcutDao.findById(id = item.operation().id)?.run {
                                processor.setPinned(this, isPinned)
                                shortcutDao.update(this)
                                queue.setItem(item = item)
                            }
                        } else {
                            // Unpin: update the operation records and delete the stored shortcut
                            item.operation().run {
                                launchers.database.run {
                                    operations().update(operationId = id, user = userId)
                                    shortcuts().insert(shortcutId = title, operation = 1)
                                    shortcutDao.delete(operation = id)
                                }
                                queue.setOperation(operation = this)
                            }
                        }
                    } catch (e: Exception) {
                        Logger.report(throwable = e)
                    }

                    // The queue is the result of the IO block and is dispatched after leaving it,
                    // even when the try failed, carrying only what was set before the exception.
                    queue
                }.dispatch()
            }
        }
    }
}
