/*
 * A thin wrapper around one shared counter; the private constructor means that shared is the only
 * instance.
 */
package weather

/** Hands out the keys of home list rows (see [ListItemBase.itemKey]). */
class ItemIds private constructor(private val generator: ItemKeyGenerator) {

    /** A key no other row has. */
    fun next(): Long = generator.nextKey()

    companion object {
        /** The keys of generated rows, from the same range as [ItemKeyGenerator.Default]. */
        val shared = ItemIds(ItemKeyGenerator.Default)
    }
}
