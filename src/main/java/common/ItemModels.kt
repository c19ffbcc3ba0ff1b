package common

/** The kinds of list models that [ItemListAdapter] shows. */
object ItemModels {
    /**
     * One row of an [ItemListAdapter]: it knows its layout and how it compares with the other
     * rows (order, identity, and whether its content changed).
     */
    interface ItemModel<T> : Comparable<T> {
        /** The layout of the row; also its view type. */
        val layoutRes: Int

        /** Whether [other] stands for the same row. */
        fun areItemsTheSame(other: T): Boolean

        /** Whether [other] shows the same content, so the row needs no rebind. */
        fun areContentsTheSame(other: T): Boolean
    }
}
