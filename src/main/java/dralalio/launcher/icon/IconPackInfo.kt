package dralalio.launcher.icon

/**
 * Package name and label may be null; isProOnly defaults to false.
 */
data class IconPackInfo(
    val packageName: String?,
    val label: String?,
    val isProOnly: Boolean = false
)
