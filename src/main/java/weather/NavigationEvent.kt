package weather

/**
 * Requests to the home activity itself.
 */
enum class NavigationEvent {
    /** Restart the activity, for example after the theme or font changed. */
    ONE
}
