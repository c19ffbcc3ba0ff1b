package weather

/** What a home-screen gesture asks of the status bar. */
enum class StatusBarCommand {
    /** Show the status bar for a peek while the finger pulls down. */
    PEEK_STATUS_BAR,
    /** Hide it again when the finger goes back up. */
    HIDE_STATUS_BAR
}
