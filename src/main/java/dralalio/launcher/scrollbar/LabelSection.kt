/*
 * A label section sorts by kind first and then by its text, and it equals another item only when
 * both are labels with the same text.
 */
package dralalio.launcher.scrollbar

import weather.ItemIdHelper

/**
 * A fast scroller section shown as a text label, such as the first letter of app names.
 */
class LabelSection(val label: String) : NavItem(ItemKind.LABEL) {
    override val title: CharSequence = label

    /**
     * The id adds the label's hash to the id of the LABEL kind, so two labels get different ids as
     * long as their hashes differ.
     */
    override val id: Long = ItemIdHelper.kinds.idOf(kind) + label.hashCode().toLong()

    /**
     * Labels sort after the kinds before them and alphabetically among themselves.
     */
    override fun compareTo(other: NavItem): Int {
        val byKind = super.compareTo(other)
        // When the kinds differ, or the other item is not a label, the kind order decides. Two
        // labels compare by character code, so "B" sorts before "a".
        return if (byKind != 0 || other !is LabelSection) byKind else label.compareTo(other.label)
    }

    override fun equals(other: Any?): Boolean = other is LabelSection && other.label == label

    /**
     * Hashes the label alone, matching equals.
     */
    override fun hashCode(): Int = label.hashCode()
}
