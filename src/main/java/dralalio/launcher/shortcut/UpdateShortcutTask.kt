package dralalio.launcher.shortcut

import android.os.UserManager
import dralalio.launcher.core.CoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather.AppShortcutsCallback
import weather.ErrorReporter
import weather.ItemOperation as PinEntry
import dralalio.launcher.shortcut.PinResultSink
import weather.ShortcutKey
import weather.logException

class UpdateShortcutTask(
    private val coreComponent: CoreComponent,
    private val launcherApps: AppShortcutsCallback,
    private val packages: List<ShortcutKey>,
    private val forceUpdate: Boolean,
    execute: Boolean = true
) {

    private val shortcutDao: ShortcutDao = coreComponent.database.shortcutDao
    private val shortcutBroadcaster: PinResultSink = PinResultSink(coreComponent)
    private val shortcutFactory: ShortcutMapper = ShortcutMapper(coreComponent)
    private var started = false

    init {
        if (execute) {
            coreComponent.launch {
                doInBackground()
            }
        }
    }

    private fun createShortcut(shortcut: AppShortcutInfo) {
        // Errors are caught per shortcut, so one failure does not stop the rest of the sync.
        try {
            val shortcutEntity = shortcutFactory.createEntity(shortcut, false)
            shortcutDao.insert(shortcutEntity)
            if (shortcut.isPinned) {
                // The stored id is looked up after insertion and carried in id for the
                // broadcast; if it is missing, the exception is logged and the row stays inserted.
                val id = shortcutDao.findIdByTypeAndShortcutId(
                    shortcutEntity.packageName,
                    shortcutEntity.shortcutId,
                    shortcutEntity.user
                ) ?: throw IllegalStateException("id is null")
                shortcutEntity.id = id
                shortcutBroadcaster.add(ShortcutInfoItem(coreComponent, shortcutEntity))
            }
        } catch (exception: Exception) {
            exception.logException()
        }
    }

    private fun deleteShortcut(shortcut: AppShortcutInfo) {
        try {
            val id = shortcutDao.findIdByTypeAndShortcutId(
                shortcut.packageName,
                shortcut.id,
                shortcut.userId
            )
            // A null id means nothing is stored for this key, so nothing is removed.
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
                    shortcutBroadcaster.remove(PinEntry(id, 2))
                }
            }
        } catch (exception: Exception) {
            ErrorReporter.report(exception)
        }
    }

    private fun updateShortcut(oldShortcut: AppShortcutInfo, newShortcut: AppShortcutInfo) {
        try {
            // A missing stored entity aborts before anything is written; the error is reported.
            val oldShortcutEntity =
                shortcutDao.findByTypeAndShortcutId(
                    oldShortcut.packageName,
                    oldShortcut.id,
                    oldShortcut.userId
                ) ?: throw RuntimeException("oldShortcutEntity is null")
            val newShortcutEntity = shortcutFactory.createEntity(newShortcut, false, null)
            shortcutFactory.copyState(oldShortcutEntity, newShortcutEntity)
            shortcutDao.update(newShortcutEntity)
            // Both pinned sends an update, newly pinned a broadcast, and newly unpinned a removal.
            if (newShortcut.isPinned) {
                if (oldShortcut.isPinned) {
                    val pendingKeys =
                        coreComponent.launcherModel.getShortcutById(newShortcutEntity.id, false)
                    // With no pending keys the pinned update is skipped.
                    if (pendingKeys != null) {
                        val hasIconNameChange =
                            newShortcutEntity.label != oldShortcutEntity.label
                        shortcutBroadcaster.update(
                            PinResultSink.Pair(pendingKeys, newShortcutEntity),
                            hasIconNameChange
                        )
                    }
                } else {
                    shortcutBroadcaster.add(ShortcutInfoItem(coreComponent, newShortcutEntity))
                }
            } else if (oldShortcut.isPinned) {
                shortcutBroadcaster.remove(
                    PinEntry(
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
            // -1 means no current shortcut shares this class name. If several share it, each may
            // be updated, but the index ends at the last one and only that entry is removed.
            var matchIndex = -1
            newShortcuts.forEachIndexed { index, newShortcut ->
                if (oldShortcut.id == newShortcut.id) {
                    // Rewrites only when the timestamp or pinned state differs, or when
                    // forceUpdate is set.
                    if (oldShortcut.timestamp != newShortcut.timestamp || oldShortcut.isPinned != newShortcut.isPinned || forceUpdate) {
                        updateShortcut(oldShortcut, newShortcut)
                    }
                    matchIndex = index
                }
            }
            if (matchIndex >= 0) {
                // Removing the matched entry keeps it out of the create pass below; whatever is
                // left has no stored counterpart.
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
        // A task runs only once; a second call, including one after the launch from init, throws
        // IllegalStateException.
        if (started) {
            throw IllegalStateException("Check failed.")
        }
        started = true
        val message = "updatingShortcuts of packages: $packages"
        withContext(Dispatchers.IO) {
            for (shortcutKey in packages) {
                val serial = shortcutKey.getSerial()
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
                    // A failed read skips only this package; the others are still synced.
                    exception.logException()
                    continue
                }
                // An unknown serial gives an empty list, so every stored shortcut of that package
                // is deleted.
                val currentShortcuts: MutableList<AppShortcutInfo> = if (userHandle != null) {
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
        // Runs once, after every package is synced, on the caller's context rather than IO.
        shortcutBroadcaster.finish()
    }
}
