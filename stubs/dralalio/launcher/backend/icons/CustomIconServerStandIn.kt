// Stand-in for the backend that receives the custom icons users pick from icon packs (POST
// /api/custom-icons, one JSON object per icon: appPackageName, appClassName, iconIPPN,
// iconResourceName, launcherIPPN), which cannot be had here. It keeps every body it receives and
// answers 200; any other request gets 404. Runs and tests start it on this machine and point the
// app at it with the system property dralalio.launcher.custom_icons_url (see start).
package dralalio.launcher.backend.icons

import java.io.DataInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.Collections
import kotlin.concurrent.thread

class CustomIconServerStandIn private constructor(private val socket: ServerSocket) : AutoCloseable {

    /** The URL the app posts to, e.g. http://127.0.0.1:41234/api/custom-icons. */
    val url: String = "http://127.0.0.1:${socket.localPort}$PATH"

    /** The JSON bodies received so far, in their order. */
    val received: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val acceptThread = thread(isDaemon = true, name = "custom-icon-server-stand-in") {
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
        val input = DataInputStream(client.getInputStream())
        val requestLine = readLine(input) ?: return
        var length = 0
        while (true) {
            val header = readLine(input) ?: break
            if (header.isEmpty()) break
            if (header.startsWith("Content-Length:", ignoreCase = true)) {
                length = header.substringAfter(':').trim().toInt()
            }
        }
        val body = ByteArray(length).also { input.readFully(it) }
        val parts = requestLine.split(' ')
        val answer = if (parts.getOrNull(0) == "POST" && parts.getOrNull(1) == PATH) {
            received.add(String(body, Charsets.UTF_8))
            "200 OK"
        } else {
            "404 Not Found"
        }
        client.getOutputStream().apply {
            write("HTTP/1.1 $answer\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray(Charsets.UTF_8))
            flush()
        }
    }

    /** One header line without its CRLF, or null at the end of the stream. */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1) return if (line.isEmpty()) null else line.toString()
            if (c == '\n'.code) return line.toString().removeSuffix("\r")
            line.append(c.toChar())
        }
    }

    override fun close() {
        socket.close()
        acceptThread.join(1000)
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
            val server = CustomIconServerStandIn(ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
            System.setProperty(PROPERTY, server.url)
            return server
        }
    }
}
