/*
 * A plain value pair; as a data class, two operations with the same id and type are equal and hash
 * alike.
 */
package weather

/**
 * Names one launcher item: its [id] within the item [type] (0 app, 1 widget, 2 shortcut,
 * 3 Sesame shortcut, 4 Sesame action, 5 shortcut config item, 6 menu).
 */
data class ItemOperation(val id: Int, val type: Int) {
    /**
     * Throws IllegalStateException unless this names a storable item: a non-negative id of one of
     * the types above.
     */
    fun validate() {
        check(id >= 0 && type in 0..6) { "Invalid item: $this" }
    }
}
