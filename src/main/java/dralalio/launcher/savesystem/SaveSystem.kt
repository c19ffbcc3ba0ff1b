package dralalio.launcher.savesystem

/**
 * Names of the preferences the save system keeps next to the database.
 */
object SaveSystem {
    private const val KEY_BUNDLE_CHARACTERS = "dralalio.launcher.key.BUNDLE_CHARACTERS"

    /**
     * Whether labels are grouped by their first character; on unless set to false.
     */
    fun bundleCharactersKey(): String = KEY_BUNDLE_CHARACTERS
}
