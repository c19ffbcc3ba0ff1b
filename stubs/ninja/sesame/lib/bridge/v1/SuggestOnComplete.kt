// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1), which is not served here:
// receives the results of a search once they are complete.
package ninja.sesame.lib.bridge.v1

interface SuggestOnComplete {
    fun onComplete(results: SearchResults)
}
