// Stand-in for the app's licence server (POST /api/login, POST /api/purchase-info), which cannot
// be had here. It always refuses: every request to either path gets 401 with an error body, any
// other path 404. Runs and tests start it on this machine and point the app at it with the system
// property dralalio.launcher.licence_server (see start).
package dralalio.launcher.backend.licence

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import kotlin.concurrent.thread

class LicenceServerStandIn private constructor(private val socket: ServerSocket) : AutoCloseable {

    /** Base URL of this server, e.g. http://127.0.0.1:41234. */
    val baseUrl: String = "http://127.0.0.1:${socket.localPort}"

    private val acceptThread = thread(isDaemon = true, name = "licence-server-stand-in") {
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
        var contentLength = 0
        while (true) {
            val header = reader.readLine() ?: break
            if (header.isEmpty()) break
            if (header.startsWith("Content-Length:", ignoreCase = true)) {
                contentLength = header.substringAfter(':').trim().toIntOrNull() ?: 0
            }
        }
        // The body is read and dropped: no purchase is ever accepted.
        repeat(contentLength) { if (reader.read() < 0) return@repeat }
        val path = requestLine.split(' ').getOrNull(1)?.substringBefore('?') ?: ""
        val (status, body) = when (path) {
            "/api/login", "/api/purchase-info" -> "401 Unauthorized" to "{\"error\":\"purchase not recognised\"}"
            else -> "404 Not Found" to "{\"error\":\"not found\"}"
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
        const val PROPERTY = "dralalio.launcher.licence_server"

        /**
         * Starts the server on a free local port (or [port]) and sets the system property that
         * the app reads, so its licence requests come here.
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): LicenceServerStandIn {
            val server = LicenceServerStandIn(ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
            System.setProperty(PROPERTY, server.baseUrl)
            return server
        }
    }
}
