/*
 * Filters the launcher model's entries by the search text and shows the matching ones as rows.
 * Query changes and model changes both launch the same asynchronous update. That update reads the
 * query when it starts and shows its rows only if the query is still the same when filtering ends.
 * A slow, older update therefore never overwrites the rows of a newer one.
 */
package weather

import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The search results: the entries of the launcher model whose label holds the search bar's text.
 */
class SearchResultsScreen(launcher: LauncherImpl) : ListScreen(launcher, ScreenType.SEARCH), SearchScreen {
    private var query = ""

    override val header: ScreenHeader
        get() = ScreenHeader(context.getText(R.string.search_title))

    override val placeholder: IconResource
        get() = IconResource(context, R.drawable.ic_search_24dp)

    override suspend fun updateListAsync() {
        // Trimmed once up front, so an empty or blank query matches every entry. A query of " ma "
        // matches both "Maps" and "Gmail", ignoring case.
        val current = query.trim()
        val entries = launcher.launcherModel.getItems()
        val rows = withContext(Dispatchers.Default) {
            entries.filter { current.isEmpty() || it.getLabel().contains(current, ignoreCase = true) }
        }.map { EntryRowItem(launcher, it) }
        // A newer query may have come in while filtering; its own update shows its rows.
        if (current == query.trim()) {
            updateList(rows)
        }
    }

    override fun onQueryChanged(query: String) {
        this.query = query
        // Stored before launching, so the update reads this query; overlapping updates are settled
        // by the check before updateList.
        launcher.launch { updateListAsync() }
    }

    override fun onItemsChanged(added: List<ItemInfo>, removed: List<ItemInfo>, updated: List<ItemInfo>) {
        // Any model change reruns the filter with the current query, whatever the three lists
        // hold.
        launcher.launch { updateListAsync() }
    }
}
