package dralalio.launcher.icon

import weather.ItemOperation

abstract class IconUploadHandler {

    abstract val uploadables: List<CustomIconEntity.Uploadable>

    abstract fun addCustomIcon(item: CustomIconEntity)

    abstract fun updateIcon(infoId: Int, flags: Int, iconIppn: String)

    abstract fun deleteIcon(flags: Int, iconIppn: String)

    abstract fun buildIconPayload(infoId: Int, id: Int, iconIppn: String): CustomIconEntity.IconPayload?

    fun saveIcon(op: ItemOperation, packedId: String, id: String, image: ByteArray, imageLength: Int, flags: String) {
        // Flags are fixed at 1, suggestionIndex and version at -1; the flags argument fills the
        // launcherIppn slot.
        val customIcon = CustomIconEntity(op, 1, packedId, id, flags, -1, -1)
        customIcon.iconData = image
        customIcon.iconSize = imageLength
        addCustomIcon(customIcon)
    }

    fun addIconForLauncher(flags: ItemOperation, iconIppn: String) {
        // The launcherId goes in as the flags argument.
        updateIcon(flags.id, flags.launcherId, iconIppn)
    }
}
