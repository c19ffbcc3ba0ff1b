/*
 * For example, space 6 with ordinal 2 gives 6 shl 32 + 2 = 25769803778.
 */
package weather

/**
 * Stable ids in separate spaces: the upper 32 bits name the space, the lower bits the entry.
 */
object ItemIdHelper {
    /** Ids of the fast scroller section kinds. */
    val kinds = IdSpace(6)

    class IdSpace(private val space: Int) {
        fun idOf(kind: Enum<*>): Long = (space.toLong() shl 32) + kind.ordinal
    }
}
