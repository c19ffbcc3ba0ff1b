package weather

/**
 * The events of the settings screen.
 */
object SettingsEvents {

    /** The settings page to show changed to [item]. */
    class ItemChange(val item: SettingsItem)
}
