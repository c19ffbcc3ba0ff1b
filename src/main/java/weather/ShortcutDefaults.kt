package weather

/**
 * Defaults for shortcuts read from an app manifest.
 */
object ShortcutDefaults {
    /**
     * A new shortcut starts with no categories; the manifest's `<categories>` entries are gathered
     * into the set that replaces this one.
     */
    fun defaultCategories(): Set<String> = emptySet()
}
