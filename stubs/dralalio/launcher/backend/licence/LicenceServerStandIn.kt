// Stand-in for the app's licence server (POST /api/login, POST /api/purchase-info), which cannot
// be had here. It always refuses: every request to either path gets 401 with an error body, any
// other path 404. Runs and tests start it on this machine and point the app at it with the system
// property dralalio.launcher.licence_server (see start).
package dralalio.launcher.backend.licence

import dralalio.launcher.backend.StandInServer
import java.net.Socket

class LicenceServerStandIn private constructor(port: Int) : StandInServer(port, "licence-server-stand-in") {

    /** Base URL of this server, e.g. http://127.0.0.1:41234. */
    val baseUrl: String = "http://$hostAndPort"

    override fun serve(client: Socket) {
        client.use {
            // The body is read and dropped: no purchase is ever accepted.
            val request = readRequest(client.getInputStream()) ?: return
            val (status, body) = when (request.path) {
                "/api/login", "/api/purchase-info" -> "401 Unauthorized" to "{\"error\":\"purchase not recognised\"}"
                else -> "404 Not Found" to "{\"error\":\"not found\"}"
            }
            respond(client, status, body)
        }
    }

    companion object {
        const val PROPERTY = "dralalio.launcher.licence_server"

        /**
         * Starts the server on a free local port (or [port]) and sets the system property that
         * the app reads, so its licence requests come here.
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): LicenceServerStandIn {
            val server = LicenceServerStandIn(port).apply { listen() }
            System.setProperty(PROPERTY, server.baseUrl)
            return server
        }
    }
}
