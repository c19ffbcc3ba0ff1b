/*
 * Interns saturation and lightness pairs: lookup checks their range, packs them into one Long key
 * and caches the Index under it, in a map guarded by the instance lock.
 */
package weather

/**
 * Picks the saturation and lightness that [ColorPalette.dotColor] gives to a colour; a value of
 * -1 keeps the colour's own. Indexes are shared, so equal requests get the same instance.
 */
class ColorIndexer private constructor() {

    class Index internal constructor(val saturation: Int, val lightness: Int)

    private val indexes = HashMap<Long, Index>()

    /** [saturation] and [lightness] are percentages, or -1 to keep the colour's own value. */
    @Synchronized
    fun lookup(saturation: Int, lightness: Int): Index {
        require(saturation in -1..100 && lightness in -1..100)
        /**
         * The mask stops a lightness of -1 from sign-extending over the saturation bits, so (5,
         * -1) and (-1, -1) stay distinct keys.
         */
        val key = (saturation.toLong() shl 32) or (lightness.toLong() and 0xffffffffL)
        return indexes.getOrPut(key) { Index(saturation, lightness) }
    }

    companion object {
        val DEFAULT = ColorIndexer()
    }
}
