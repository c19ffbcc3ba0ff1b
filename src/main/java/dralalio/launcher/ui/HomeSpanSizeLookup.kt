/*
 * Reads the adapter's current items on each call. A position past their end counts as a full-width
 * row, so position 5 of five items gets 2.
 */
package dralalio.launcher.ui

import androidx.recyclerview.widget.GridLayoutManager
import weather.EntryItem
import weather.HsiAdapter

/**
 * Spans of the home rows in a two column grid: entries take one column, every other row both.
 */
class HomeSpanSizeLookup(private val adapter: HsiAdapter) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        val items = adapter.getItems()
        return if (position < items.size && items[position] is EntryItem) 1 else 2
    }
}
