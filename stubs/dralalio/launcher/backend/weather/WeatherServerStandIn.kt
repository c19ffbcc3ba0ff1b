// Stand-in for the weather service (GET /api/weather2?lat=..&long=..&lang=.. with a bearer token),
// which cannot be had here. It answers from what it is given: a request with the accepted bearer
// token (any non-empty one when none is set) gets 200 and the weather JSON it was given, one
// without gets 401, any other path 404. Runs and tests start it on this machine and point the app
// at it with the system property dralalio.launcher.weather_url (see start).
package dralalio.launcher.backend.weather

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.Collections
import kotlin.concurrent.thread

class WeatherServerStandIn private constructor(
    private val socket: ServerSocket,
    @Volatile var weatherJson: String,
    @Volatile var acceptedToken: String?
) : AutoCloseable {

    /** Base URL of this server, e.g. http://127.0.0.1:41234. */
    val baseUrl: String = "http://127.0.0.1:${socket.localPort}"

    /** The request lines received so far, e.g. "GET /api/weather2?lat=1.0&long=2.0&lang=en". */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val acceptThread = thread(isDaemon = true, name = "weather-server-stand-in") {
        while (!socket.isClosed) {
            val client = try {
                socket.accept()
            } catch (e: SocketException) {
                break
            }
            client.use { answer(it) }
        }
    }

    private fun answer(client: Socket) {
        val reader = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.UTF_8))
        val requestLine = reader.readLine() ?: return
        var token: String? = null
        while (true) {
            val header = reader.readLine() ?: break
            if (header.isEmpty()) break
            if (header.startsWith("Authorization:", ignoreCase = true)) {
                token = header.substringAfter(':').trim().removePrefix("Bearer").trim()
            }
        }
        requests.add(requestLine.substringBeforeLast(" HTTP/"))
        val path = requestLine.split(' ').getOrNull(1)?.substringBefore('?') ?: ""
        val authorised = !token.isNullOrEmpty() && (acceptedToken == null || token == acceptedToken)
        val (status, body) = when {
            path != "/api/weather2" -> "404 Not Found" to "{\"error\":\"not found\"}"
            !authorised -> "401 Unauthorized" to "{\"error\":\"token refused\"}"
            else -> "200 OK" to weatherJson
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        val out = client.getOutputStream()
        out.write(("HTTP/1.1 $status\r\nContent-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8))
        out.write(bytes)
        out.flush()
    }

    override fun close() {
        socket.close()
        acceptThread.join(1000)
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
            val server = WeatherServerStandIn(
                ServerSocket(port, 50, InetAddress.getLoopbackAddress()), weatherJson, acceptedToken
            )
            System.setProperty(PROPERTY, server.baseUrl)
            return server
        }
    }
}
