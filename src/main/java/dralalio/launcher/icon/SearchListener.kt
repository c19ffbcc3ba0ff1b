/*
 * Adds search to an icon list: it takes the typed query and later the matching icons.
 */
package dralalio.launcher.icon

/** An icon list that can be searched: it gets the matches of a [SearchCustomIconTask]. */
interface SearchListener : IconListProvider {
    /** The text in the search bar changed to [query]. */
    fun onSearchQuery(query: String)

    fun onSearchResult(result: SearchCustomIconTask.SearchResult)
}
