/*
 * An atomic counter keeps keys unique across threads. The default starts at 7 shl 32 =
 * 30064771072, the first id of space 7.
 */
package weather

import java.util.concurrent.atomic.AtomicLong

/**
 * Hands out list item keys, one after the other, from [first] up.
 */
class ItemKeyGenerator(first: Long) {
    private val next = AtomicLong(first)

    fun nextKey(): Long = next.getAndIncrement()

    companion object {
        /**
         * Generated keys start above the fixed keys of single items (space 6, see [ItemIdHelper]).
         */
        val Default = ItemKeyGenerator(7L shl 32)
    }
}
