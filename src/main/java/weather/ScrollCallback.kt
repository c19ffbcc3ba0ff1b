/*
 * Single-method callback that a scrollbar drag reports to, so it can be passed as a lambda.
 */
package weather

/**
 * Told when a drag on the scrollbar starts or ends.
 */
fun interface ScrollCallback {
    fun onScrollingChanged(scrolling: Boolean)
}
