// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1), which is not served here:
// the shortcuts one search found.
package ninja.sesame.lib.bridge.v1

class SearchResults(val query: String, val shortcuts: List<SesameShortcut>)
