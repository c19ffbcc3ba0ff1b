/*
 * Builds licence server URLs from a base plus a path. The base comes from the system property when
 * it is set and not blank, and from the caller's default otherwise.
 */
package dralalio.launcher.purchase

/**
 * Where the licence server (`/api/login`, `/api/purchase-info`) is reached. The system property
 * `dralalio.launcher.licence_server` (a base URL such as `http://127.0.0.1:8080`) replaces the
 * built-in host, so runs and tests can point it at this machine.
 */
object LicenceServer {
    const val PROPERTY = "dralalio.launcher.licence_server"

    fun url(defaultBase: String, path: String): String {
        val base = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() } ?: defaultBase
        return base.trimEnd('/') + path
    }
}
