package dralalio.launcher.icon

/** An icon list that can be searched: it gets the matches of a [SearchCustomIconTask]. */
interface SearchListener : ShortcutsProvider {
    fun onSearchResult(result: SearchCustomIconTask.SearchResult)
}
