/*
 * Base type for navigation entries: each has a kind, a title and an id, and sorting follows the
 * kind's declaration order.
 */
package dralalio.launcher.scrollbar

abstract class NavItem(val kind: ItemKind) : Comparable<NavItem> {
    internal abstract val title: CharSequence

    abstract val id: Long

    override fun compareTo(other: NavItem): Int {
        // Items are ordered by their kind only
        return kind.ordinal - other.kind.ordinal
    }

    /**
     * Printing an item shows its title text.
     */
    override fun toString() = title.toString()

    companion object {
        internal val none: NavItem = NoneSection()
    }
}
