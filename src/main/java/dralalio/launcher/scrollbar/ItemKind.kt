/*
 * Orders fast scroller sections by kind; the order of declaration sets the sort.
 */
package dralalio.launcher.scrollbar

/**
 * The kinds of fast scroller sections, in the order the sections are sorted.
 */
enum class ItemKind {
    NONE,
    FAVORITES,
    LABEL,
    SETTINGS
}
