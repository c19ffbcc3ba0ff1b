package weather

/**
 * Text helpers for labels that come from outside the launcher.
 */
object StringUtils {
    /**
     * A label fit for one line: line breaks and runs of white space become single spaces, and
     * the ends are trimmed.
     */
    fun normalizeLabel(label: String): String = label.replace(Regex("\\s+"), " ").trim()
}
