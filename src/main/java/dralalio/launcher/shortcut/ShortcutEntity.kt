package dralalio.launcher.shortcut

/**
 * One row of the `Shortcut` table. The
 * constructor takes the columns from `id` to `rank` in table order, as ShortcutDaoImpl reads them;
 * `icon` and `icon_color` are set after construction. The property names are the ones
 * ShortcutDaoImpl binds; each one's column is given beside it.
 */
class ShortcutEntity(
    /** `id`; 0 until the row is inserted. */
    var id: Int,
    /** `package_name` */
    var packageName: String,
    /** `class_name` */
    var className: String?,
    /** `user`: the serial number of the owning user. */
    var user: Long,
    /** `shortcut_id` */
    var shortcutId: String,
    /** `launch_intents`: intent URIs, one per line. */
    var launchIntents: String,
    /** `categories`, one per line. */
    var categories: String,
    /** `label` */
    var label: String,
    /** `original_label`: the label from before the user renamed it. */
    var originalLabel: String?,
    /** `normalized_label` */
    var normalizedLabel: String,
    /** `flags`: 2 pinned, 8 disabled, 16 dynamic, 0x40 custom icon, 0x80 custom label, 0x100 search. */
    var flags: Int,
    /** `original_icon` */
    var originalIcon: ByteArray?,
    /** `original_icon_color` */
    var originalIconColor: Int,
    /** `time_stamp` */
    var timeStamp: Long,
    /** `type`: 0 app shortcut, 1 legacy shortcut, 2 Sesame shortcut, 3 folder. */
    var type: Int,
    /** `fallback_app_id` */
    var fallbackAppId: Int,
    /** `app_id` */
    var appId: Int,
    /** `usage` */
    var usage: Int,
    /** `icon_res` */
    var iconRes: String?,
    /** `long_label` */
    var longLabel: String?,
    /** `rank` */
    var rank: Int
) {
    /** `icon`: the icon's bytes; not a constructor parameter, starts null. */
    var iconBytes: ByteArray? = null

    /** `icon_color`: the fingerprint hash of [iconBytes]. */
    var iconColor: Int = 0
}
