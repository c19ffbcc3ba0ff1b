// Stand-in for the backend that receives the custom icons users pick from icon packs (POST
// /api/custom-icons, one JSON object per icon: appPackageName, appClassName, iconIPPN,
// iconResourceName, launcherIPPN), which cannot be had here. It keeps every body it receives and
// answers 200; any other request gets 404. Runs and tests start it on this machine and point the
// app at it with the system property dralalio.launcher.custom_icons_url (see start).
package dralalio.launcher.backend.icons

import dralalio.launcher.backend.StandInServer
import java.net.Socket
import java.util.Collections

class CustomIconServerStandIn private constructor(port: Int) : StandInServer(port, "custom-icon-server-stand-in") {

    /** The URL the app posts to, e.g. http://127.0.0.1:41234/api/custom-icons. */
    val url: String = "http://$hostAndPort$PATH"

    /** The JSON bodies received so far, in their order. */
    val received: MutableList<String> = Collections.synchronizedList(ArrayList())

    override fun serve(client: Socket) {
        client.use {
            val request = readRequest(client.getInputStream()) ?: return
            if (request.method == "POST" && request.path == PATH) {
                received.add(String(request.body, Charsets.UTF_8))
                respond(client, "200 OK")
            } else {
                respond(client, "404 Not Found")
            }
        }
    }

    companion object {
        const val PROPERTY = "dralalio.launcher.custom_icons_url"
        private const val PATH = "/api/custom-icons"

        /**
         * Starts the server on a free local port (or [port]) and sets the system property that the
         * app reads, so its custom-icon uploads come here.
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): CustomIconServerStandIn {
            val server = CustomIconServerStandIn(port).apply { listen() }
            System.setProperty(PROPERTY, server.url)
            return server
        }
    }
}
