/*
 * Trims the text, decomposes it to NFD and strips non-spacing marks, so é becomes e. Runs of white
 * space or dashes then become one underscore, and the result is lower-cased in the root locale
 * unless case is kept.
 */
package weather

import java.text.Normalizer
import java.util.Locale

/**
 * Turns typed text into the form of a resource name, so it can be matched against the drawable
 * names of an icon pack: accents are dropped, and spaces and dashes become underscores.
 */
class PathResolver {
    private val combiningMarks = Regex("\\p{Mn}+")
    private val separators = Regex("[\\s\\-]+")

    /** "Café Maps" becomes "cafe_maps"; [keepCase] keeps the letters' case. */
    fun resolve(text: String, keepCase: Boolean): String {
        val plain = combiningMarks.replace(Normalizer.normalize(text.trim(), Normalizer.Form.NFD), "")
        val path = separators.replace(plain, "_")
        return if (keepCase) path else path.lowercase(Locale.ROOT)
    }
}
