// The part that the stand-in servers in stubs/ share: a server on this machine's loopback
// interface that hands each connection to the stand-in, with the reading of an HTTP/1.1 request
// and the writing of its answer. Not a general HTTP server: bodies are read by Content-Length only.
package dralalio.launcher.backend

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import kotlin.concurrent.thread

abstract class StandInServer(port: Int, private val name: String) : AutoCloseable {

    private val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private var acceptThread: Thread? = null

    /** Host and port of this server, e.g. 127.0.0.1:41234. */
    protected val hostAndPort = "127.0.0.1:${socket.localPort}"

    /** One HTTP request: its request line, its headers (names in lower case) and its body. */
    class Request(val line: String, val headers: Map<String, String>, val body: ByteArray) {
        val method: String get() = line.substringBefore(' ')

        /** The path without its query, e.g. /api/weather2. */
        val path: String get() = line.split(' ').getOrNull(1)?.substringBefore('?') ?: ""
    }

    /** Starts taking connections, each handed to [serve] on the accepting thread. */
    protected fun listen() {
        acceptThread = thread(isDaemon = true, name = name) {
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (e: SocketException) {
                    break
                }
                serve(client)
            }
        }
    }

    /** Serves one connection and closes it when done. */
    protected abstract fun serve(client: Socket)

    /**
     * Reads one request from [input] byte by byte, so that what follows it stays unread; null
     * when the stream ends first.
     */
    protected fun readRequest(input: InputStream): Request? {
        val line = readLine(input) ?: return null
        val headers = HashMap<String, String>()
        while (true) {
            val header = readLine(input) ?: break
            if (header.isEmpty()) break
            headers[header.substringBefore(':').trim().lowercase()] = header.substringAfter(':').trim()
        }
        val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0)
        DataInputStream(input).readFully(body)
        return Request(line, headers, body)
    }

    /** Answers with [status], e.g. "200 OK", and the JSON [body]. */
    protected fun respond(client: Socket, status: String, body: String = "") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        client.getOutputStream().apply {
            write(("HTTP/1.1 $status\r\nContent-Type: application/json; charset=utf-8\r\n" +
                    "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8))
            write(bytes)
            flush()
        }
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.size() == 0) null else line.toString("US-ASCII")
            if (b == '\n'.code) return line.toString("US-ASCII").trimEnd('\r')
            line.write(b)
        }
    }

    override fun close() {
        socket.close()
        acceptThread?.join(1000)
    }
}
