/*
 * Keeps the stored shortcut rows for each listed package and user in step with the shortcuts the
 * platform currently reports, and sends changes to pinned shortcuts through a PinResultSink.
 * doInBackground runs once on the IO dispatcher and loads stored summaries and current shortcuts
 * for each key. syncShortcuts pairs them by shortcut id and passes each one to updateShortcut,
 * deleteShortcut or createShortcut, which write through the ShortcutDao and queue pinned changes
 * on the shared sink. The sink is finished once, after all keys.
 */
package dralalio.launcher.shortcut

import android.os.UserManager
import dralalio.launcher.core.CoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather.AppShortcutsCallback
import weather.ErrorReporter
import weather.ItemOperation
import weather.ShortcutKey
import weather.logException

/**
 * With execute left true, the constructor starts the work on coreComponent. Pass false to call
 * doInBackground yourself; it can run only once per instance.
 */
class UpdateShortcutTask(
    private val coreComponent: CoreComponent,
    private val launcherApps: AppShortcutsCallback,
    private val packages: List<ShortcutKey>,
    private val forceUpdate: Boolean,
    execute: Boolean = true
) {

    private val shortcutDao: ShortcutDao = coreComponent.database.shortcutDao
    private val sink: PinResultSink = PinResultSink(coreComponent)
    private val mapper: ShortcutMapper = ShortcutMapper(coreComponent)
    /**
     * The first doInBackground call sets this. A second call on the same instance throws, so each
     * sync needs a new task.
     */
    private var started = false

    init {
        if (execute) {
            coreComponent.launch {
                doInBackground()
            }
        }
    }

    /**
     * Failures are only logged, so one bad shortcut does not stop the rest of the package from
     * syncing.
     */
    private fun createShortcut(shortcut: AppShortcutInfo) {
        try {
            val shortcutEntity = mapper.createEntity(shortcut, false)
            shortcutDao.insert(shortcutEntity)
            if (shortcut.isPinned) {
                // The stored id is looked up after insertion and carried in id for the
                // sink; if it is missing, the exception is logged and the row stays inserted.
                val id = shortcutDao.findIdByTypeAndShortcutId(
                    shortcutEntity.packageName,
                    shortcutEntity.shortcutId,
                    shortcutEntity.user
                ) ?: throw IllegalStateException("id is null")
                shortcutEntity.id = id
                sink.add(ShortcutInfoItem(coreComponent, shortcutEntity))
            }
        } catch (exception: Exception) {
            exception.logException()
        }
    }

    /**
     * When no stored row matches, nothing is deleted and the sink is not touched. Errors go to
     * ErrorReporter and are not rethrown.
     */
    private fun deleteShortcut(shortcut: AppShortcutInfo) {
        try {
            val id = shortcutDao.findIdByTypeAndShortcutId(
                shortcut.packageName,
                shortcut.id,
                shortcut.userId
            )
            if (id != null) {
                shortcutDao.deleteById(id)
                val database = coreComponent.database
                database.customIconDao.deleteIcons(id, 2)
                coreComponent.database.customIconDao.deleteIcons(id, 2)
                if (shortcut.isPinned) {
                    database.appDao.deleteFeedItem(
                        id,
                        2
                    )
                    sink.remove(ItemOperation(id, 2))
                }
            }
        } catch (exception: Exception) {
            ErrorReporter.report(exception)
        }
    }

    /**
     * An existing stored row for the old shortcut is required. If none is found, the thrown
     * exception is reported and nothing is written.
     */
    private fun updateShortcut(oldShortcut: AppShortcutInfo, newShortcut: AppShortcutInfo) {
        try {
            val oldShortcutEntity =
                shortcutDao.findByTypeAndShortcutId(
                    oldShortcut.packageName,
                    oldShortcut.id,
                    oldShortcut.userId
                ) ?: throw RuntimeException("oldShortcutEntity is null")
            val newShortcutEntity = mapper.createEntity(newShortcut, false, null)
            // State from the stored row is carried into the newly mapped entity before the update.
            // The sink calls below read their id from newShortcutEntity after this step.
            mapper.copyState(oldShortcutEntity, newShortcutEntity)
            shortcutDao.update(newShortcutEntity)
            // Both pinned sends an update, newly pinned an addition, and newly unpinned a removal.
            if (newShortcut.isPinned) {
                if (oldShortcut.isPinned) {
                    val item =
                        coreComponent.launcherModel.getShortcutById(newShortcutEntity.id, false)
                    // With no loaded item the pinned update is skipped.
                    if (item != null) {
                        val labelChanged =
                            newShortcutEntity.label != oldShortcutEntity.label
                        sink.update(
                            PinResultSink.Pair(item, newShortcutEntity),
                            labelChanged
                        )
                    }
                } else {
                    sink.add(ShortcutInfoItem(coreComponent, newShortcutEntity))
                }
            } else if (oldShortcut.isPinned) {
                sink.remove(
                    ItemOperation(
                        newShortcutEntity.id,
                        2
                    )
                )
            }
        } catch (exception: Exception) {
            ErrorReporter.report(exception)
        }
    }

    // Matches stored shortcuts against current ones; unmatched stored ones are deleted,
    // current ones left over afterwards are created.
    private fun syncShortcuts(
        oldShortcuts: List<AppShortcutInfo>,
        newShortcuts: MutableList<AppShortcutInfo>
    ) {
        for (oldShortcut in oldShortcuts) {
            // -1 means no current shortcut shares this id. If several share it, each may
            // be updated, but the index ends at the last one and only that entry is removed.
            var matchIndex = -1
            newShortcuts.forEachIndexed { index, newShortcut ->
                if (oldShortcut.id == newShortcut.id) {
                    // If the timestamp and pin state are unchanged, the write is skipped unless
                    // forceUpdate is set. The entry still counts as matched, so it is not deleted.
                    if (oldShortcut.timestamp != newShortcut.timestamp || oldShortcut.isPinned != newShortcut.isPinned || forceUpdate) {
                        updateShortcut(oldShortcut, newShortcut)
                    }
                    matchIndex = index
                }
            }
            if (matchIndex >= 0) {
                // Removing the match leaves only current shortcuts with no stored counterpart for
                // the creation loop. For example, with stored a, b and current b, c: a is deleted,
                // b is compared and dropped from the list, and c is created.
                newShortcuts.removeAt(matchIndex)
            } else {
                deleteShortcut(oldShortcut)
            }
        }
        for (shortcut in newShortcuts) {
            createShortcut(shortcut)
        }
    }

    suspend fun doInBackground() {
        if (started) {
            throw IllegalStateException("Check failed.")
        }
        started = true
        withContext(Dispatchers.IO) {
            for (shortcutKey in packages) {
                val serial = shortcutKey.getSerial()
                // If no user exists for the serial, userHandle is null and the current list below
                // is empty. Every stored shortcut of that package and user is then deleted.
                val userHandle =
                    coreComponent.context.getSystemService(UserManager::class.java)
                        .getUserForSerialNumber(serial)
                val storedShortcuts: List<AppShortcutInfo>
                try {
                    storedShortcuts = shortcutDao.getSummariesByPackageAndUser(
                        shortcutKey.getPackageName(),
                        serial
                    )
                } catch (exception: Exception) {
                    exception.logException()
                    // If the stored rows cannot be read, this key is skipped and nothing is
                    // deleted or created for it.
                    continue
                }
                val currentShortcuts: MutableList<AppShortcutInfo> = if (userHandle != null) {
                    // The result is copied into a mutable list because syncShortcuts removes
                    // matched entries from it.
                    ArrayList(
                        launcherApps.getShortcutsForPackage(
                            shortcutKey.getPackageName(),
                            userHandle
                        )
                    )
                } else {
                    ArrayList(0)
                }
                syncShortcuts(storedShortcuts, currentShortcuts)
            }
        }
        // This runs after withContext returns, so it is called once after every key is synced, on
        // the caller's context and not on the IO dispatcher.
        sink.finish()
    }
}
