package dralalio.launcher.icon

/** One drawable of an icon pack, as listed in the pack's drawable.xml. */
class IconItem(val pack: IconPackData, private val resourceId: Int) {

    /** The drawable's resource name, for example "calendar"; used for search and as the label. */
    val name: String by lazy { pack.resources.getResourceEntryName(resourceId) }

    /** The drawable's resource id in the pack. */
    fun index(): Int = resourceId
}
