package dralalio.launcher.stream

import android.app.Application
import android.os.Handler
import android.util.SparseArray
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.sLjKIAtBeqXb34M
import weather.QZnzUvscjc
import weather.d4t3wOwWVtezvsM2g6wNZnBmd
import weather.hsOxVW8aVDqYrN
import weather.iK6n99WeqA3rXhlS
import weather.oiTstXYYjeSzC
import dralalio.launcher.backend.model.common.GetAllPostIdsRequest
import dralalio.launcher.backend.model.common.GetAllPostIdsResponse
import dralalio.launcher.backend.model.common.GetPostByIdRequest
import dralalio.launcher.backend.model.common.GetPostByIdResponse
import dralalio.launcher.backend.model.common.GetVotesForPostRequest
import dralalio.launcher.backend.model.common.GetVotesForPostResponse
import dralalio.launcher.backend.model.common.WebSocketRequest
import dralalio.launcher.backend.model.common.WebSocketResponse
import dralalio.launcher.backend.model.common.toJson
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps one stream socket, a list of post ids and the posts already loaded, and feeds posts into
 * the adapter as they arrive.
 */
class StreamModel(application: Application) : AndroidViewModel(application) {

    private var webSocket: oiTstXYYjeSzC? = null
    private val launcher = LauncherApplication.getComponent(application)
    private val socketListener = object : iK6n99WeqA3rXhlS() {

        override fun TccADMoFCra5N6M(
            webSocket: oiTstXYYjeSzC,
            t: Throwable,
            response: hsOxVW8aVDqYrN?
        ) {
            // Cleared first so the null check in connectSocket lets a new socket open; retries
            // every 1000 ms for as long as connecting keeps failing.
            this@StreamModel.webSocket = null
            // Retry the connection after a short delay
            handler.postDelayed({ connectSocket() }, 1000)
        }

        override fun KK5axefhomQxv9Z8ilL9y9a6I(webSocket: oiTstXYYjeSzC, response: hsOxVW8aVDqYrN) {
            // Stored before refreshing so sendRequest has a socket to write to.
            this@StreamModel.webSocket = webSocket
            refreshPostIds()
        }

        override fun UHUdfo75LwiPXKpiK(webSocket: oiTstXYYjeSzC, text: String) {
            launcher.launch {
                handleMessage(text)
            }
        }

        override fun REcUY9Vra0Q2k8W3nnucv0Ee(webSocket: oiTstXYYjeSzC, code: Int, reason: String) {
            // Cleared here with no retry, unlike the branch above.
            this@StreamModel.webSocket = null
        }
    }
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this model.
     */
    private val handler = Handler()
    private val postIds = ArrayList<Int>()
    private val posts = SparseArray<ClientPost>()
    private val adapter = StreamAdapter(this)
    private val isRefreshing = sLjKIAtBeqXb34M<Boolean>()

    init {
        connectSocket()

        // Adds the local post that marks the installation time
        launcher.launch {
            val installTime = withContext(Dispatchers.IO) {
                launcher.database.statsDao().getInstallTime()
            }

            adapter.items.uHg827k7dchaBr7EjXawH6xTWE(
                ClientPost.createLocal("Installed Example App!", installTime)
            )
        }
    }

    fun getLauncher() = launcher

    fun getAdapter() = adapter

    fun requestVotesForPost(id: Int) {
        launcher.launch {
            sendRequest(GetVotesForPostRequest(id))
        }
    }

    fun connectSocket() {
        // When the stream is disabled this also ends the retry loop, since retries go through
        // here.
        if (launcher.settings.isStreamDisabled) return

        if (webSocket == null) {
            val client: QZnzUvscjc = launcher.httpClient
            val builder = d4t3wOwWVtezvsM2g6wNZnBmd.BPgKSkfMEIcxiLWa6()
            builder.bpPWqvBMnV9XFfJRt2("https://stream.example/api")
            client.ea5uoRdQVfXG4zUHxFBHRN(builder.REcUY9Vra0Q2k8W3nnucv0Ee(), socketListener)
        }
    }

    fun refreshPostIds() {
        isRefreshing.j8JZEn2Mw4je7U2hl7jVUrE01I(true)

        launcher.launch {
            // 0 when no sync has happened yet.
            val lastSyncTime = launcher.preferences
                .getLong("dralalio.launcher.key.STREAM_LAST_SYNC_TIME", 0L)

            val response = sendRequest(GetAllPostIdsRequest(lastSyncTime))

            // If the request could not be sent, posts are still requested for the ids already
            // held; on success the response handler does this instead.
            if (!response) {
                refreshPosts()
            }
        }
    }

    private suspend fun refreshPosts() {
        withContext(Dispatchers.IO) {
            for (id in postIds) {
                // Only posts not yet loaded are requested, so repeated refreshes do not fetch the
                // same post twice.
                if (posts.get(id) == null) {
                    requestPost(id)
                }
            }
        }

        isRefreshing.j8JZEn2Mw4je7U2hl7jVUrE01I(false)
    }

    private suspend fun requestPost(id: Int) {
        sendRequest(GetPostByIdRequest(id))
    }

    private suspend fun sendRequest(request: WebSocketRequest): Boolean {
        val data = withContext(Dispatchers.IO) {
            request.toJson(launcher.json)
        }

        // Returns false when there is no socket, so callers treat that as a failed send.
        return webSocket?.REcUY9Vra0Q2k8W3nnucv0Ee(data) == true
    }

    suspend fun handleMessage(text: String) {
        val response = withContext(Dispatchers.IO) {
            launcher.json.REcUY9Vra0Q2k8W3nnucv0Ee(
                kotlinx.serialization.piBpSibrqjT5PngvTDAJo4Z1bkNCZ(WebSocketResponse::class),
                text
            )
        }

        when (response) {
            is GetAllPostIdsResponse -> {
                when (response.status) {
                    200 -> {
                        // Replaces the list rather than merging, so ids missing from the response
                        // are dropped.
                        postIds.clear()
                        postIds.addAll(response.postIds)

                        launcher.preferences
                            .edit()
                            .apply {
                                // An empty list keeps the previously stored ids, but the sync time
                                // below still moves forward.
                                if (postIds.isNotEmpty()) {
                                    putString(
                                        "dralalio.launcher.key.STREAM_POST_IDS",
                                        postIds.joinToString(",")
                                    )
                                }

                                putLong(
                                    "dralalio.launcher.key.STREAM_LAST_SYNC_TIME",
                                    System.currentTimeMillis()
                                )
                            }.apply()
                    }
                    400 -> throw RuntimeException("Implementation error - this should never happen")
                }

                refreshPosts()
            }

            is GetPostByIdResponse -> {
                when (response.status) {
                    200 -> {
                        val post = response.post
                        val clientPost = ClientPost(post)
                        // Keyed by post id so refreshPosts skips this post next time.
                        posts.put(post.id, clientPost)
                        adapter.items.uHg827k7dchaBr7EjXawH6xTWE(clientPost)

                        withContext(Dispatchers.IO) {
                            sendRequest(GetVotesForPostRequest(post.id))
                        }
                    }
                    400 -> throw RuntimeException("Implementation error - this should never happen")
                }
            }

            is GetVotesForPostResponse -> {
                when (response.status) {
                    200 -> {
                        val post = posts.get(response.postId)
                        // Votes for a post that is not loaded are ignored.
                        if (post != null) {
                            post.votes = response.votes
                            adapter.blxmQKnbXaEir(adapter.items.indexOf(post))
                        }
                    }
                    400 -> throw RuntimeException("Implementation error - this should never happen")
                }
            }
        }
    }
}
