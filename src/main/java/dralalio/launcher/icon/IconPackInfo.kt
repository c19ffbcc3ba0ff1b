package dralalio.launcher.icon

/**
 * isProOnly defaults to false.
 */
data class IconPackInfo(
    val packageName: String,
    val label: String,
    val isProOnly: Boolean = false
)
