package dralalio.launcher.shortcut

/**
 * Every parameter after the defaulted sortOrder is required, so callers pass named arguments or
 * give sortOrder positionally.
 */
class ShortcutInfo4(
    var sortOrder: Int = 0,
    val shortcutId: String,
    val packageName: String,
    val creationTime: Long,
    val shortLabel: String,
    val longLabel: String,
    val className: String,
    var iconName: String,
    var iconPath: String? = null,
    var iconUrl: String,
    var priority: Int,
    var rawIcon: ByteArray,
    var rank: Int = 0,
    var lastUsed: Long,
    val flags: Int,
    var iconResId: Int,
    var userId: Int,
    var launchCount: Int = 0,
    val shortcutKey: String,
    var extraData: String? = null,
    val version: Int = 0
) {
    /**
     * Not a constructor parameter; starts null and is set after creation.
     */
    var iconBytes: ByteArray? = null
    var state: Int = 0

    companion object
}
