/*
 * Converts identifier text into space-separated words, with the first letter of each word
 * capitalised and the rest lower-cased.
 */
package dralalio.launcher.util

object IdentifierFormatter {

    /**
     * Turns an identifier such as FOO_BAR or fooBar into space separated, capitalised words.
     */
    fun splitWords(sequence: CharSequence, camelCase: Boolean): CharSequence {
        // Room for one extra character beyond the input length.
        val builder = StringBuilder(sequence.length + 1)
        // Case splitting requires at least one lowercase letter, so an all-caps input such as
        // FOOBAR stays one word even when camelCase is requested.
        val shouldSplitByCase = camelCase && sequence.any { it.isLetter() && it.isLowerCase() }
        var shouldUpperCase = true
        var wasNumber = false
        sequence.forEach { ch ->
            if (ch.isDigit()) {
                // A run of digits is set off by a single space after letters: "abc12" becomes "Abc
                // 12". A leading digit gets no space.
                if (!shouldUpperCase && !wasNumber) {
                    builder.append(' ')
                }
                builder.append(ch)
                wasNumber = true
            } else {
                // Separators only end the current word. A repeated separator such as "A__B" adds
                // one space, and a trailing separator leaves a trailing space.
                if (ch == '_' || ch == '-' || ch == '.' || ch == ' ') {
                    if (!shouldUpperCase) {
                        builder.append(' ')
                        shouldUpperCase = true
                    }
                } else {
                    // For "fooBar", the uppercase B follows lowercase letters, so a space is
                    // inserted and the result is "Foo Bar".
                    if (shouldSplitByCase && !shouldUpperCase && ch.isUpperCase()) {
                        builder.append(' ')
                        shouldUpperCase = true
                    }
                    builder.append(if (shouldUpperCase) ch.uppercaseChar() else ch.lowercaseChar())
                    shouldUpperCase = false
                    wasNumber = false
                }
            }
        }
        return builder
    }
}
