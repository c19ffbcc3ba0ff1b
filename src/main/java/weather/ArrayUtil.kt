/*
 * List helpers. combine always returns a new list sized for both inputs, and firstOrNull treats a
 * null list and an empty list alike.
 */
package weather

/**
 * Small list helpers shared by the launcher's models.
 */
object ArrayUtil {

    /** The last element of a non-empty [list]. */
    fun <T> lastOf(list: List<T>): T = list[list.size - 1]

    /** The first element of [list], or null when it is null or empty. */
    fun <T> firstOrNull(list: List<T>?): T? = if (list.isNullOrEmpty()) null else list[0]

    /** A shared, immutable empty list. */
    fun <T> emptyList(): List<T> = kotlin.collections.emptyList()

    /** A new, empty mutable list. */
    fun <T> newList(): MutableList<T> = ArrayList()

    /** The elements of [first] followed by those of [second], in a new list. */
    fun <T> combine(first: List<T>, second: List<T>): List<T> {
        // Sizing the list for both inputs up front means the backing array does not grow while the
        // elements are added.
        val combined = ArrayList<T>(first.size + second.size)
        combined.addAll(first)
        combined.addAll(second)
        return combined
    }
}
