/*
 * Stores the item at each bind, so click listeners that are set once per view read the current row
 * rather than the one bound when they were set.
 */
package dralalio.launcher.dialog

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A row of an item list: binds the item it shows and hands clicks on to a handler with it. */
abstract class ItemHolder<Item>(view: View) : RecyclerView.ViewHolder(view) {
    /** The item bound last; null until the first bind. */
    var item: Item? = null
        private set

    abstract fun bind(item: Item)

    /** Binds [item] and remembers it for the click handlers. */
    fun bindItem(item: Item) {
        this.item = item
        bind(item)
    }

    /** Clicks on [view] call [handler] with the view and the item bound at that time. */
    fun setItemClickHandler(view: View, handler: (View, Item) -> Unit) {
        // Before the first bind the item is null, and a click does nothing.
        view.setOnClickListener { v -> item?.let { handler(v, it) } }
    }
}
