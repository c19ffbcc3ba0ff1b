package dralalio.launcher.shortcut

import weather.UsageResult

/**
 * Access to the `Shortcut` table; ShortcutDaoImpl is the implementation. Every method but
 * [replaceShortcuts] must be called off the main thread.
 */
interface ShortcutDao {
    fun findIdByTimeStamp(timeStamp: Long): Int?

    fun findIdByPackageAndTimeStamp(packageName: String?, timeStamp: Long): Int?

    fun findByTypeAndShortcutId(packageName: String?, shortcutId: String?, user: Long): ShortcutInfo4?

    fun insert(shortcut: ShortcutInfo4)

    fun insertAll(shortcuts: List<ShortcutInfo4>)

    fun update(shortcut: ShortcutInfo4)

    fun updateAll(shortcuts: List<ShortcutInfo4>)

    fun insertOrReplace(shortcut: ShortcutInfo4)

    fun deleteById(id: Int)

    fun deleteAll()

    fun getIdsByPackageAndUser(packageName: String?, user: Long): IntArray

    fun getById(id: Int): ShortcutInfo4?

    fun getByPackageAndClass(packageName: String?, className: String?, user: Long): List<ShortcutInfo4>

    fun getAll(): List<ShortcutInfo4>

    /** The six-column summaries of the app shortcuts (type 0). */
    fun getSummaries(): List<LauncherShortcut>

    /**
     * Writes each usage count to its row; ShortcutDaoImpl runs it in one transaction, so either
     * every count is written or none.
     */
    fun replaceShortcuts(usages: List<UsageResult.Usage>) {
        for (usage in usages) {
            updateUsage(usage.id, usage.usage)
        }
    }

    fun updateUsage(id: Int, usage: Int)

    fun deleteByIds(id: IntArray)

    fun deleteByIds(id: List<Int>)

    fun getIdsByType(type: Int): List<Int>

    fun getSummariesByPackageAndUser(packageName: String?, user: Long): List<LauncherShortcut>

    fun findIdByTypeAndShortcutId(packageName: String?, shortcutId: String?, user: Long): Int?

    fun getUnpinnedShortcuts(): List<ShortcutInfo4>

    fun getOtherUserShortcuts(user: Long): List<ShortcutInfo4>

    fun getCustomShortcuts(packageName: String?, className: String?, user: Long): List<ShortcutInfo4>

    fun getPinned(): List<ShortcutInfo4>
}
