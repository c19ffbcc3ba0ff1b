package dralalio.launcher.icon

import weather.ItemOperation

abstract class IconUploadHandler {

    abstract val uploadables: List<CustomIconEntity.Uploadable>

    abstract fun addCustomIcon(item: CustomIconEntity)

    abstract fun deleteIconOfType(itemId: Int, itemType: Int, launcherIppn: String)

    abstract fun markUploaded(itemId: Int, launcherIppn: String?)

    abstract fun getIconPayload(itemId: Int, itemType: Int, iconIppn: String): CustomIconEntity.IconPayload?

    /** The pack and drawable that the custom icon [getIconPayload] finds was picked from. */
    abstract fun getIconOrigin(itemId: Int, itemType: Int, iconIppn: String): CustomIconEntity.Uploadable?

    fun saveIcon(op: ItemOperation, iconIppn: String, iconResourceName: String?, image: ByteArray?, imageHash: Int, launcherIppn: String) {
        // Flags are fixed at 1, suggestionIndex and version at -1.
        val customIcon = CustomIconEntity(op, 1, iconIppn, iconResourceName, launcherIppn, -1, -1)
        customIcon.iconData = image
        customIcon.iconColor = imageHash
        addCustomIcon(customIcon)
    }

    fun removeIconForLauncher(operation: ItemOperation, launcherIppn: String) {
        // Resetting drops the row this item holds for the launcher's icon pack.
        deleteIconOfType(operation.id, operation.type, launcherIppn)
    }
}
