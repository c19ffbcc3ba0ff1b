/*
 * Groups IconItem entries under an optional name, appending in insertion order.
 */
package dralalio.launcher.icon

class IconEntryList(val name: String?, val entries: MutableList<IconItem> = ArrayList()){

    fun addEntry(item: IconItem){
        entries.add(item)
    }
}
