// Stand-in for the app's stream server (a websocket carrying the posts and votes of the news
// stream), which cannot be had here. It answers from what it is given: the posts added with
// addPost and the vote counts set with setVotes or cast by clients. Messages are the JSON objects
// the app sends, tagged by "type": get_post_ids gets the ids of the posts newer than the request's
// "lastSync" time (by their "timestamp"; 0 gives all), get_post the post (404 when unknown),
// get_votes the counts per option, vote counts the vote. Runs and tests start it on this machine
// and point the app at it with the system property dralalio.launcher.stream_url (see start). Only
// unfragmented frames are read, as the app sends them.
package dralalio.launcher.backend.stream

import dralalio.launcher.backend.StandInServer
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StreamServerStandIn private constructor(port: Int) : StandInServer(port, "stream-server-stand-in") {

    /** The websocket URL of this server, e.g. ws://127.0.0.1:41234/api. */
    val url: String = "ws://$hostAndPort/api"

    private val posts = LinkedHashMap<Int, JSONObject>()
    private val votes = HashMap<Int, MutableMap<Int, Int>>()
    private val clients = ArrayList<Socket>()

    /** Each client is served on its own thread, as long as it stays connected. */
    override fun serve(client: Socket) {
        synchronized(clients) { clients.add(client) }
        thread(isDaemon = true, name = "stream-server-stand-in-client") {
            try {
                client.use { talk(it) }
            } catch (e: IOException) {
                // the client went away
            } finally {
                synchronized(clients) { clients.remove(client) }
            }
        }
    }

    /** Adds or replaces a post, given as the JSON object the app decodes (id, title, type…). */
    fun addPost(postJson: String) {
        val post = JSONObject(postJson)
        synchronized(this) { posts[post.getInt("id")] = post }
    }

    /** Sets the number of votes that [optionId] of [postId] has. */
    fun setVotes(postId: Int, optionId: Int, count: Int) {
        synchronized(this) { votes.getOrPut(postId) { LinkedHashMap() }[optionId] = count }
    }

    /** The number of votes per option of [postId], as set and cast so far. */
    fun votes(postId: Int): Map<Int, Int> = synchronized(this) { votes[postId].orEmpty().toMap() }

    private fun talk(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        val key = readRequest(input)?.headers?.get("sec-websocket-key")
        if (key == null) {
            respond(client, "400 Bad Request")
            return
        }
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + WEBSOCKET_GUID).toByteArray(Charsets.US_ASCII))
        )
        output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray(Charsets.US_ASCII))
        output.flush()

        while (true) {
            val (opcode, payload) = readFrame(input) ?: return
            when (opcode) {
                OPCODE_TEXT -> answer(String(payload, Charsets.UTF_8))?.let {
                    writeFrame(output, OPCODE_TEXT, it.toByteArray(Charsets.UTF_8))
                }
                OPCODE_PING -> writeFrame(output, OPCODE_PONG, payload)
                OPCODE_CLOSE -> {
                    writeFrame(output, OPCODE_CLOSE, payload)
                    return
                }
            }
        }
    }

    /** The answer to one request, or null for a request this server does not know. */
    private fun answer(text: String): String? = synchronized(this) {
        val request = try {
            JSONObject(text)
        } catch (e: JSONException) {
            return null
        }
        when (val type = request.optString("type")) {
            "get_post_ids" -> JSONObject().put("type", type).put("status", 200).put("data", JSONArray(
                posts.filterValues { it.optLong("timestamp") > request.optLong("lastSync") }.keys.toList()
            ))
            "get_post" -> {
                val post = posts[request.optInt("id")]
                JSONObject().put("type", type).put("status", if (post != null) 200 else 404)
                    .put("data", post ?: JSONObject.NULL)
            }
            "get_votes" -> {
                val id = request.optInt("id")
                val counts = JSONObject()
                votes[id]?.forEach { (option, count) -> counts.put(option.toString(), count) }
                JSONObject().put("type", type).put("status", if (posts.containsKey(id)) 200 else 404)
                    .put("id", id).put("voteData", counts)
            }
            "vote" -> {
                val postId = request.optInt("postId")
                val known = posts.containsKey(postId)
                if (known) {
                    val counts = votes.getOrPut(postId) { LinkedHashMap() }
                    val option = request.optInt("optionId")
                    counts[option] = (counts[option] ?: 0) + 1
                }
                JSONObject().put("type", type).put("status", if (known) 200 else 404)
            }
            else -> null
        }?.toString()
    }

    /** One frame as opcode and unmasked payload; null once the client closed the connection. */
    private fun readFrame(input: DataInputStream): Pair<Int, ByteArray>? {
        val first = input.read()
        if (first < 0) return null
        return try {
            val second = input.readUnsignedByte()
            var length = (second and 0x7F).toLong()
            if (length == 126L) length = input.readUnsignedShort().toLong()
            else if (length == 127L) length = input.readLong()
            val mask = if (second and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
            val payload = ByteArray(length.toInt())
            input.readFully(payload)
            if (mask != null) {
                for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            }
            (first and 0x0F) to payload
        } catch (e: EOFException) {
            null
        }
    }

    private fun writeFrame(output: OutputStream, opcode: Int, payload: ByteArray) = synchronized(output) {
        output.write(0x80 or opcode)
        when {
            payload.size < 126 -> output.write(payload.size)
            payload.size < 65536 -> {
                output.write(126)
                output.write(payload.size shr 8)
                output.write(payload.size and 0xFF)
            }
            else -> {
                output.write(127)
                for (shift in 56 downTo 0 step 8) output.write((payload.size.toLong() shr shift).toInt() and 0xFF)
            }
        }
        output.write(payload)
        output.flush()
    }

    override fun close() {
        super.close()
        synchronized(clients) { clients.toList() }.forEach { it.close() }
    }

    companion object {
        const val PROPERTY = "dralalio.launcher.stream_url"

        private const val WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        private const val OPCODE_TEXT = 0x1
        private const val OPCODE_CLOSE = 0x8
        private const val OPCODE_PING = 0x9
        private const val OPCODE_PONG = 0xA

        /**
         * Starts the server on a free local port (or [port]) and sets the system property that
         * the app reads, so its stream socket connects here.
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): StreamServerStandIn {
            val server = StreamServerStandIn(port).apply { listen() }
            System.setProperty(PROPERTY, server.url)
            return server
        }
    }
}
