/*
 * Loads an app's stored row by id together with the model's item for it. The caller swaps the icon
 * bytes and hash in the Record, then save writes the row back. find scans all App rows for the id.
 * save replaces the row inside one transaction and rebinds the model's item to the written row.
 */
package dralalio.launcher.icon

import dralalio.launcher.core.LauncherComponent
import weather.AppItem
import weather.ShortcutEntry

/**
 * Reads and writes the icon of an app's stored row (the `icon` and `icon_color` columns of the
 * App table) while [IconPackManager.setCustomIcon] changes it. Must not be called on the main
 * thread.
 */
class AppIconRepository(private val launcher: LauncherComponent) {

    /**
     * An app's stored row while its icon is changed: [bytes] and [hash] start as the stored icon
     * and its hash, and [app] is the model's item for the row, when it has one.
     */
    class Record(val entry: ShortcutEntry, val app: AppItem?) {
        var bytes: ByteArray = entry.icon()
        var hash: Int = entry.iconColor()

        /** The row with [bytes] and [hash] in place of the stored icon. */
        fun toEntry() = ShortcutEntry(
            entry.id(), entry.packageName(), entry.className(), entry.userSerial(), entry.flags(),
            bytes, hash, entry.versionCode(), entry.installDate(), entry.addedToDbDate(),
            entry.lastUpdatedDate(), entry.label(), entry.sortLabel(), entry.categories(),
            entry.storeCategory(), entry.usage(), entry.rank()
        )
    }

    /** The row of the app with this id, or null when there is none. */
    fun find(id: Int): Record? {
        // Reads every row and matches the id in memory; when no row has this id the result is
        // null.
        val entry = launcher.database.appDao.all.firstOrNull { it.id() == id } ?: return null
        return Record(entry, launcher.launcherModel.getItemById(id, false))
    }

    /** Stores the record's icon in its row, and binds the model's item to the new row. */
    fun save(record: Record) {
        val entry = record.toEntry()
        val dao = launcher.database.appDao
        launcher.database.runInTransaction {
            // Deletes and re-inserts inside one transaction, so a failed insert keeps the old row.
            dao.deleteById(entry.id())
            dao.insert(entry)
        }
        // With no model item for the row, only the database changes.
        record.app?.bindInfo(entry)
    }
}
