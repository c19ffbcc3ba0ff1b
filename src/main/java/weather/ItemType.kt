package weather

/** The kind of thing a home list row stands for. */
enum class ItemType {
    /** An app, shortcut or widget item. */
    ITEM_INFO,

    /** A notification. */
    NOTIFICATION,
}
