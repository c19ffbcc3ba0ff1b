package weather

/**
 * Usage counts of stored shortcuts, as ShortcutDao.replaceShortcuts writes them back.
 */
object UsageResult {
    /** The launch count [usage] of the shortcut row [id]. */
    class Usage(val id: Int, val usage: Int)
}
