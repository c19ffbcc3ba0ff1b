/*
 * Holds one item's custom icon choice: its iconIppn, iconResourceName and launcherIppn strings,
 * plus flags, a suggestion index and a version. Image bytes and color are set after construction,
 * as saveIcon does. Uploadable carries the item id and the three strings with value equality.
 * IconPayload pairs bytes with a color and keeps Object's identity equality.
 */
package dralalio.launcher.icon

import weather.ItemOperation

/**
 * Equality and hash use only the constructor values; the mutable iconData and iconColor are
 * ignored.
 */
class CustomIconEntity(
        val infoId: ItemOperation?,
        val flags: Int,
        val iconIppn: String?,
        val iconResourceName: String?,
        val launcherIppn: String?,
        val suggestionIndex: Int,
        val version: Int
){

    var iconData: ByteArray? = null

    var iconColor: Int = 0

    class Uploadable(
            val itemId: Int,
            val iconIppn: String?,
            val iconResourceName: String?,
            val launcherIppn: String?
    ){
        /**
         * Kotlin's == on the nullable strings is null-safe, so two null fields count as equal.
         */
        override fun equals(other: Any?): Boolean {
            when{
                this === other -> return true
                other is Uploadable -> return itemId == other.itemId && iconIppn == other.iconIppn && iconResourceName == other.iconResourceName && launcherIppn == other.launcherIppn
                else -> return false
            }
        }

        /**
         * Hashes the same four fields that equals compares, so equal Uploadables always hash
         * alike, and a null string adds 0.
         */
        override fun hashCode(): Int {
            var result = itemId
            result = 31 * result + (iconIppn?.hashCode() ?: 0)
            result = 31 * result + (iconResourceName?.hashCode() ?: 0)
            result = 31 * result + (launcherIppn?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Uploadable(itemId=$itemId, iconIPPN=$iconIppn, iconResourceName=$iconResourceName, launcherIPPN=$launcherIppn)"
        }
    }

    class IconPayload(
            val data: ByteArray?,
            val color: Int
    )

    override fun equals(other: Any?): Boolean {
        when{
            this === other -> return true
            // infoId is compared through ItemOperation's own equals, so entity equality depends on
            // it.
            other is CustomIconEntity -> return infoId == other.infoId && flags == other.flags && iconIppn == other.iconIppn && iconResourceName == other.iconResourceName && launcherIppn == other.launcherIppn && suggestionIndex == other.suggestionIndex && version == other.version
            else -> return false
        }
    }

    /**
     * Each step multiplies by 31 and adds the next field; for example a null infoId with flags 1
     * gives 31 * 0 + 1 = 1 after the second step.
     */
    override fun hashCode(): Int {
        var result = infoId?.hashCode() ?: 0
        result = 31 * result + flags
        result = 31 * result + (iconIppn?.hashCode() ?: 0)
        result = 31 * result + (iconResourceName?.hashCode() ?: 0)
        result = 31 * result + (launcherIppn?.hashCode() ?: 0)
        result = 31 * result + suggestionIndex
        result = 31 * result + version
        return result
    }

    override fun toString(): String {
        return "CustomIconEntity(infoId=${infoId}, flags=$flags, iconIPPN=$iconIppn, iconResourceName=$iconResourceName, launcherIPPN=$launcherIppn, suggestionIndex=$suggestionIndex, version=$version)"
    }

}
