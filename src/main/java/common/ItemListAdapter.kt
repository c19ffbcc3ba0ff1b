/*
 * Backs a RecyclerView with a SortedList whose callback hands ordering, identity and content
 * checks to each ItemModel, so inserts, moves and changes reach the view one by one. Items wraps
 * the sorted list as a read-only List with a few mutators, and rows are changed through it.
 * Subclasses supply the holder for each layout. Binding goes through ItemHolder.bindItem, so click
 * handlers see the row bound at that time.
 */
package common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import common.ItemModels.ItemModel
import dralalio.launcher.dialog.ItemHolder

/**
 * An adapter over a sorted list of models. Each model's layout is its view type; changes made
 * through [getItems] reach the list view as item changes.
 */
abstract class ItemListAdapter<T : ItemModel<T>>(
    type: Class<T>,
    items: List<T>
) : RecyclerView.Adapter<ItemHolder<out T>>() {

    /**
     * SortedListAdapterCallback forwards each change to this adapter's notify methods. The order
     * comes from compareTo, not from the order of insertion.
     */
    private val items: SortedList<T> = SortedList(type, object : SortedListAdapterCallback<T>(this) {
        override fun compare(o1: T, o2: T): Int = o1.compareTo(o2)

        override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem.areContentsTheSame(newItem)

        override fun areItemsTheSame(item1: T, item2: T): Boolean = item1.areItemsTheSame(item2)
    })

    private val itemList = Items()

    init {
        // Fills the list with the constructor's items, which end up in sorted order whatever order
        // they were given in.
        this.items.addAll(items)
    }

    fun getItems(): Items = itemList

    /** The rows in their order; changes go to the sorted list and from there to the view. */
    inner class Items : AbstractList<T>() {
        override val size: Int get() = items.size()

        override fun get(index: Int): T = items.get(index)

        /** Replaces all rows with [newItems], keeping the rows that stay the same. */
        fun replaceAll(newItems: Collection<T>) {
            items.replaceAll(newItems)
        }

        /** Adds [item], or updates the row that is the same item. */
        fun add(item: T): Int = items.add(item)

        /** Adds each of [newItems], or updates the row that is the same item; other rows stay. */
        fun addAll(newItems: Collection<T>) {
            items.addAll(newItems)
        }
    }

    /** The holder for a row of layout [viewType], inflated into [view]. */
    abstract fun createViewHolder(view: View, viewType: Int): ItemHolder<out T>

    /**
     * The layout resource doubles as the view type, so onCreateViewHolder can inflate viewType
     * directly.
     */
    override fun getItemViewType(position: Int): Int = items.get(position).layoutRes

    override fun getItemCount(): Int = items.size()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder<out T> {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return createViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: ItemHolder<out T>, position: Int) {
        // The cast lets bindItem accept the row. Holders are created per view type, which is the
        // layout, so a holder receives only rows of the layout it was made for.
        @Suppress("UNCHECKED_CAST")
        (holder as ItemHolder<T>).bindItem(items.get(position))
    }
}
