package weather

/**
 * What a home list item hosts, which decides how it is laid out and which actions it offers.
 */
enum class HsiType {
    /** A plain item. */
    NONE,

    /** An app widget. */
    WIDGET,

    /** The media player card. */
    MUSIC_PLAYER,
}
