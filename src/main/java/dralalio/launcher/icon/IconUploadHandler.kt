package dralalio.launcher.icon

import weather.ItemOperation

abstract class IconUploadHandler {

    abstract val uploadables: List<CustomIconEntity.Uploadable>

    abstract fun addCustomIcon(item: CustomIconEntity)

    abstract fun deleteIconOfType(itemId: Int, itemType: Int, launcherIppn: String)

    abstract fun deleteIcon(iconId: Int, launcherIppn: String?)

    abstract fun getIconPayload(infoId: Int, id: Int, iconIppn: String): CustomIconEntity.IconPayload?

    /** The pack and drawable that the custom icon [getIconPayload] finds was picked from. */
    abstract fun getIconOrigin(infoId: Int, id: Int, iconIppn: String): CustomIconEntity.Uploadable?

    fun saveIcon(op: ItemOperation, packedId: String, id: String?, image: ByteArray?, imageLength: Int, flags: String) {
        // Flags are fixed at 1, suggestionIndex and version at -1; the flags argument fills the
        // launcherIppn slot.
        val customIcon = CustomIconEntity(op, 1, packedId, id, flags, -1, -1)
        customIcon.iconData = image
        customIcon.iconSize = imageLength
        addCustomIcon(customIcon)
    }

    fun addIconForLauncher(flags: ItemOperation, iconIppn: String) {
        // Resetting drops the row this item holds for the launcher's icon pack.
        deleteIconOfType(flags.id, flags.type, iconIppn)
    }
}
