/*
 * Declares the Widget table operations: one full read, an insert that returns the row id, per-id
 * updates of alignment, size and flags, and deletes by id or of every row.
 */
package dralalio.launcher.widget

/**
 * Access to the Widget table. Every method blocks on the database and must run off the main thread.
 */
interface WidgetDao {

    fun getAll(): List<WidgetEntity>

    /**
     * Inserts the widget; an id of 0 lets the database assign one. Returns the row id.
     */
    fun insert(widget: WidgetEntity): Long

    fun setAlignment(id: Int, alignment: Int)

    /**
     * [width] is the width percentage, [height] the height in dp.
     */
    fun updateSize(id: Int, width: Int, height: Int)

    fun updateFlags(id: Int, flags: Int)

    fun removeWidget(id: Int)

    fun deleteAll()
}
