// Stand-in for the weather service (GET /api/weather2?lat=..&long=..&lang=.. with a bearer token),
// which cannot be had here. It answers from what it is given: a request with the accepted bearer
// token (any non-empty one when none is set) gets 200 and the weather JSON it was given, one
// without gets 401, any other path 404. Runs and tests start it on this machine and point the app
// at it with the system property dralalio.launcher.weather_url (see start).
package dralalio.launcher.backend.weather

import dralalio.launcher.backend.StandInServer
import java.net.Socket
import java.util.Collections

class WeatherServerStandIn private constructor(
    port: Int,
    @Volatile var weatherJson: String,
    @Volatile var acceptedToken: String?
) : StandInServer(port, "weather-server-stand-in") {

    /** Base URL of this server, e.g. http://127.0.0.1:41234. */
    val baseUrl: String = "http://$hostAndPort"

    /** The request lines received so far, e.g. "GET /api/weather2?lat=1.0&long=2.0&lang=en". */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    override fun serve(client: Socket) {
        client.use {
            val request = readRequest(client.getInputStream()) ?: return
            val token = request.headers["authorization"]?.removePrefix("Bearer")?.trim()
            requests.add(request.line.substringBeforeLast(" HTTP/"))
            val authorised = !token.isNullOrEmpty() && (acceptedToken == null || token == acceptedToken)
            val (status, body) = when {
                request.path != "/api/weather2" -> "404 Not Found" to "{\"error\":\"not found\"}"
                !authorised -> "401 Unauthorized" to "{\"error\":\"token refused\"}"
                else -> "200 OK" to weatherJson
            }
            respond(client, status, body)
        }
    }

    companion object {
        const val PROPERTY = "dralalio.launcher.weather_url"

        /**
         * Starts the server on a free local port (or [port]) answering with [weatherJson] (the
         * service's {"timestamp", "provider", "forecast"} object), and sets the system property
         * that the app reads, so its weather requests come here. With [acceptedToken] only that
         * bearer token is let through.
         */
        @JvmStatic
        @JvmOverloads
        fun start(weatherJson: String, acceptedToken: String? = null, port: Int = 0): WeatherServerStandIn {
            val server = WeatherServerStandIn(port, weatherJson, acceptedToken).apply { listen() }
            System.setProperty(PROPERTY, server.baseUrl)
            return server
        }
    }
}
