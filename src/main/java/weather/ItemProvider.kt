/*
 * Lets a list row expose the launcher entry it was built from.
 */
package weather

/**
 * A list row backed by a launcher entry, which a long press can drag.
 */
interface ItemProvider {
    val item: ItemInfo
}
