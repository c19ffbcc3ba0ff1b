/*
 * Runs a case-insensitive substring search over custom icon entries off the main work and hands
 * the result to the listener. The query goes through PathResolver and is lowercased. That
 * lowercased form is returned in SearchResult so it can be passed in as lastQuery on the next
 * search. Each match keeps the position where the query occurs in the name, and a fresh search
 * orders results by that position.
 */
package dralalio.launcher.icon

import dralalio.launcher.core.LauncherImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather.PathResolver
import java.util.Collections
import java.util.Locale

class SearchCustomIconTask(
    private val scope: LauncherImpl,
    private val listener: SearchListener,
    private val sources: List<IconEntryList>,
    private val entries: List<CustomIconItem>,
    private val lastQuery: String?,
    private val query: String?,
    private val pathResolver: PathResolver,
) {

    class SearchResult(val entries: List<CustomIconItem>, val query: String)

    init {
        /**
         * Searching starts as soon as the task is built. search runs on Dispatchers.Default, and
         * withContext resumes in the launcher scope before the listener is called.
         */
        scope.launch {
            val result = withContext(Dispatchers.Default) { search() }
            listener.onSearchResult(result)
        }
    }

    private fun search(): SearchResult {
        if (query.isNullOrEmpty()) {
            // A null or empty query gives an empty list paired with an empty query.
            return SearchResult(ArrayList(), "")
        }
        val resolved = pathResolver.resolve(query, false)
        val lowerQuery = resolved.lowercase(Locale.getDefault())
        return SearchResult(matchEntries(lastQuery, lowerQuery, entries, sources), lowerQuery)
    }

    // When the query contains the last query, the current entries are narrowed down;
    // otherwise the first source is searched and the matches are ordered by match position.
    private fun matchEntries(
        lastQuery: String?,
        query: String,
        entries: List<CustomIconItem>,
        sources: List<IconEntryList>,
    ): List<CustomIconItem> {
        val matched = ArrayList<IndexedMatch>()
        if (query.isNotEmpty()) {
            // With lastQuery "ca", query "cam" narrows the current entries, but "ba" starts a full
            // search.
            if (lastQuery.isNullOrEmpty() || !query.contains(lastQuery)) {
                for (source in sources) {
                    for (entry in source.entries) {
                        val index = entry.name.indexOf(query)
                        if (index != -1) {
                            matched.add(IndexedMatch(CustomIconItem(scope, listener, entry), index))
                        }
                    }
                    Collections.sort(matched, MatchIndexComparator())
                    break
                }
            } else {
                // The narrowing path keeps the current entries' order and does not re-sort.
                val entryIterator = entries.iterator()
                while (entryIterator.hasNext()) {
                    val entry = entryIterator.next()
                    val index = entry.info.name.indexOf(query)
                    if (index != -1) {
                        matched.add(IndexedMatch(entry, index))
                    }
                }
            }
        }
        val result = ArrayList<CustomIconItem>(matched.size)
        val matchIterator = matched.iterator()
        while (matchIterator.hasNext()) {
            result.add(matchIterator.next().entry)
        }
        return result
    }

    class IndexedMatch(val entry: CustomIconItem, val index: Int)

    inner class MatchIndexComparator : Comparator<IndexedMatch> {
        override fun compare(left: IndexedMatch, right: IndexedMatch): Int {
            // Indices are never negative, so subtraction cannot overflow. The sort is stable, so
            // equal positions keep their source order.
            return left.index - right.index
        }
    }
}
