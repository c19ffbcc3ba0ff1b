package weather

/**
 * Identifies an app by its package name, for ranking. Equal when the package names are equal.
 */
data class AppIdentity(val packageName: String)
