package dralalio.launcher.scrollbar

/**
 * Throttling state of the section scrolls started by dragging the scrollbar.
 */
enum class ScrollState {
    /** No section scroll ran in the last window. */
    IDLE,
    /** A section scroll ran and the window is open. */
    SCROLLED,
    /** The section changed again inside the window; one more scroll follows when it closes. */
    BLOCKED_SCROLL
}
