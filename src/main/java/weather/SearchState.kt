package weather

/**
 * What the search bar shows: the [query], whether it can be edited, and the list position from
 * which a scroll hides the bar (null: scrolling never hides it).
 */
data class SearchState(
    val query: String,
    val isActive: Boolean,
    val scrollThreshold: Int? = null
)
