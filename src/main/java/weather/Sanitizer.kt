/*
 * Builds search keys: decomposes to NFD, drops non-spacing marks, lower-cases in the first
 * configured locale, collapses white space to single spaces and trims. A null or empty label gives
 * an empty string.
 */
package weather

import dralalio.launcher.core.AppComponent
import java.text.Normalizer
import java.util.Locale

/**
 * Makes the normalized form of a label that search compares against: lower case in the user's
 * locale, accents and other combining marks dropped, runs of white space made single spaces.
 */
class Sanitizer(component: AppComponent) {
    /**
     * Read once at construction, so a later change of locale does not reach this instance.
     */
    private val locale: Locale = component.context.resources.configuration.locales[0]

    fun sanitize(label: String?): String {
        if (label.isNullOrEmpty()) return ""
        val decomposed = Normalizer.normalize(label, Normalizer.Form.NFD)
        return COMBINING_MARKS.replace(decomposed, "")
            .lowercase(locale)
            .replace(WHITE_SPACE, " ")
            .trim()
    }

    private companion object {
        val COMBINING_MARKS = Regex("\\p{Mn}+")
        val WHITE_SPACE = Regex("\\s+")
    }
}
