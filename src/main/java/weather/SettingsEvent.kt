/*
 * Lists the requests sent to the home activity as plain enum constants. The scrollbar reuses four
 * of them under its own names through ScrollEvent.
 */
package weather

/**
 * Requests to the home activity that come from settings and the scrollbar.
 */
enum class SettingsEvent {
    /** Close the home list's open state. */
    ONE,
    /** The list starts closing. */
    TWO,
    /** The list stopped closing. */
    THREE,
    /** Open the settings screen. */
    FOUR,
    /** Stop the list's own fling. */
    FIVE,
    /** Stop a scroll started by the scrollbar. */
    SIX,
    /** Scroll the list to the top. */
    SEVEN,
    /** Scroll the list to the item the scrollbar controller holds. */
    EIGHT,
    /** Light system bars. */
    NINE,
    /** Dark system bars. */
    TEN
}

/**
 * The scrollbar's names for its [SettingsEvent]s.
 */
object ScrollEvent {
    /**
     * These are aliases, not new values: SCROLL_TO_ITEM_INFO is the same constant as EIGHT, so a
     * handler matching EIGHT also handles it.
     */
    val SCROLL_TO_ITEM_INFO = SettingsEvent.EIGHT
    val SCROLL_TO_TOP = SettingsEvent.SEVEN
    val SCROLL_RECYCLER_VIEW_CANCEL = SettingsEvent.FIVE
    val SCROLL_CANCEL = SettingsEvent.SIX
}
