/*
 * An ArrayList whose add(element) rejects duplicates through a linear contains check, so each such
 * add costs time in proportion to the list size.
 */
package dralalio.launcher.util

/**
 * A list of keys that holds each key once, in the order they were first added: adding a key
 * that is already in the list changes nothing and returns false.
 */
class ShortcutKeyList<T>(initialCapacity: Int = 10) : ArrayList<T>(initialCapacity) {

    override fun add(element: T): Boolean {
        if (contains(element)) {
            return false
        }
        return super.add(element)
    }
}
