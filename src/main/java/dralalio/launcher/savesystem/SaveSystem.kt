/*
 * Keeps the preference key of the character bundling switch private and hands it out through a
 * function.
 */
package dralalio.launcher.savesystem

/**
 * Names of the preferences the save system keeps next to the database.
 */
object SaveSystem {
    private const val KEY_BUNDLE_CHARACTERS = "dralalio.launcher.key.BUNDLE_CHARACTERS"

    /**
     * The key of the character bundling switch, a boolean that is on unless set to false.
     */
    fun bundleCharactersKey(): String = KEY_BUNDLE_CHARACTERS
}
