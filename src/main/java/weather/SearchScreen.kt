/*
 * Single callback through which the search bar hands its current text to a screen.
 */
package weather

/**
 * A screen that filters what it shows by the search bar's text.
 */
interface SearchScreen {
    fun onQueryChanged(query: String)
}
