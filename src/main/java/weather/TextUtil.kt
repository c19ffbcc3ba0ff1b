/*
 * Turns a name into at most two upper-cased initials.
 */
package weather

/** Text helpers. */
object TextUtil {

    /**
     * The initials of [name]: the first letter of its first and of its last word, upper-cased
     * ("ada lovelace" gives "AL", "Ada" gives "A"); empty for a blank name.
     */
    fun initials(name: CharSequence): String {
        // The filter drops the single empty string that splitting a blank name yields, so a blank
        // name returns "". Middle words are skipped: "a b c" gives "AC".
        val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) {
            return ""
        }
        // Reading code points keeps a character outside the basic plane whole, where a char would
        // hold only half of it.
        val first = words.first().codePointAt(0)
        val builder = StringBuilder().appendCodePoint(first)
        if (words.size > 1) {
            builder.appendCodePoint(words.last().codePointAt(0))
        }
        return builder.toString().uppercase()
    }
}
