/*
 * Declares reads and writes of ShortcutEntity rows, of LauncherShortcut summaries and of bare ids.
 * replaceShortcuts is the only method with a body, and it is built on updateUsage; everything else
 * is left to the implementation.
 */
package dralalio.launcher.shortcut

import weather.UsageResult

/**
 * Access to the `Shortcut` table; ShortcutDaoImpl is the implementation. Every method but
 * [replaceShortcuts] must be called off the main thread.
 */
interface ShortcutDao {
    /**
     * The find methods return a nullable id or entity, so every caller must handle null.
     */
    fun findIdByTimeStamp(timeStamp: Long): Int?

    fun findIdByPackageAndTimeStamp(packageName: String?, timeStamp: Long): Int?

    fun findByTypeAndShortcutId(packageName: String?, shortcutId: String?, user: Long): ShortcutEntity?

    fun insert(shortcut: ShortcutEntity)

    fun insertAll(shortcuts: List<ShortcutEntity>)

    fun update(shortcut: ShortcutEntity)

    fun updateAll(shortcuts: List<ShortcutEntity>)

    fun insertOrReplace(shortcut: ShortcutEntity)

    fun deleteById(id: Int)

    fun deleteAll()

    /**
     * Returns an IntArray, the type the first deleteByIds overload takes.
     */
    fun getIdsByPackageAndUser(packageName: String?, user: Long): IntArray

    fun getById(id: Int): ShortcutEntity?

    fun getByPackageAndClass(packageName: String?, className: String?, user: Long): List<ShortcutEntity>

    fun getAll(): List<ShortcutEntity>

    /** The six-column summaries of the app shortcuts (type 0). */
    fun getSummaries(): List<LauncherShortcut>

    /**
     * Writes each usage count to its row; ShortcutDaoImpl runs it in one transaction, so either
     * every count is written or none.
     */
    fun replaceShortcuts(usages: List<UsageResult.Usage>) {
        // Calls updateUsage once per entry in list order, so with a repeated id the later entry's
        // call comes last; an empty list makes no call.
        for (usage in usages) {
            updateUsage(usage.id, usage.usage)
        }
    }

    fun updateUsage(id: Int, usage: Int)

    fun deleteByIds(ids: IntArray)

    /**
     * Overload for ids held in a List instead of an IntArray.
     */
    fun deleteByIds(ids: List<Int>)

    fun getIdsByType(type: Int): List<Int>

    fun getSummariesByPackageAndUser(packageName: String?, user: Long): List<LauncherShortcut>

    fun findIdByTypeAndShortcutId(packageName: String?, shortcutId: String?, user: Long): Int?

    fun getUnpinnedShortcuts(): List<ShortcutEntity>

    fun getOtherUserShortcuts(user: Long): List<ShortcutEntity>

    fun getCustomShortcuts(packageName: String?, className: String?, user: Long): List<ShortcutEntity>

    fun getPinned(): List<ShortcutEntity>
}
