package dralalio.launcher.scrollbar

import dralalio.launcher.core.LauncherImpl
import weather.ListItemBase
import weather.SectionHeaderItem
import weather.report

/**
 * Collects the list items together with the sections of the fast scroller.
 */
class ScrollbarSectionIndex(private val host: LauncherImpl, items: MutableList<ListItemBase>) {
    
    /**
     * Capacity example: a count of 10 gives 10 + 30 = 40, and a count of 50 gives 100, which
     * leaves room for header items.
     */
    constructor(host: LauncherImpl, itemCount: Int) : this(host,
            ArrayList(itemCount +
                    itemCount.coerceAtLeast(30)))

    private var lastSection : NavItem? = null

    val sections = ArrayList<SectionEntry>(30)
    val items = items

    /**
     * Adds [item] to the list, preceded by a section header when its section
     * differs from the last added one.
     *
     * @param item List item whose section is checked.
     */
    fun addItem(item: ListItemBase) {
        val section = item.navItem

        // Items in NoneSection never get a header or entry. Consecutive items in one section share
        // a single header.
        if ((lastSection == null || lastSection != section) && section !is NoneSection) {
            lastSection = section
            // The header is added at items.size, so the section's first item lands one position
            // after it.
            val sectionEntry = SectionEntry(section, items.size + 1)

            // Equality compares only the section, so a section that reappears after another one is
            // reported. The item is then dropped, since the return skips items.add.
            if(sections.contains(sectionEntry)) {
                IllegalStateException("Section $section already added. hsi: $item, lastSection: $lastSection, lastHsi: ${items.last()} SectionsSize: ${sections.size}, hsiListSize: ${items.size}").report()
                return
            }
            sections.add(sectionEntry)
            items.add(SectionHeaderItem(host, section))
        }

        items.add(item)
    }

    /**
     * Adds a section without a known position in the item list.
     *
     * @param section Section to add.
     */
    fun addSection(section: NavItem) {
        sections.add(SectionEntry(section, -1))
    }

    /**
     * The sections are only returned if there are at least 6 items and at
     * least 3 sections.
     */
    fun visibleSections(): List<SectionEntry> =
        if (items.size < 6 || sections.size < 3) emptyList() else sections

    /**
     * [index] is the position of the section's first item in the item list and is -1 if it isn't known.
     */
    class SectionEntry(val section: NavItem, val index: Int) {

        val isHeader: Boolean get() = index == -1

        /**
         * Index is ignored, so an entry from addSection with -1 matches one from addItem for the
         * same section.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SectionEntry) return false

            return section == other.section
        }

        override fun hashCode() = section.hashCode()

        override fun toString() = "BAnuyQWOdvc7clsK(PgLp2BSyfQ=$section)"
    }

    companion object
}
