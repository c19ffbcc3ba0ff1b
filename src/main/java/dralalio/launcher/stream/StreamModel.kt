/*
 * Keeps a web socket to the stream server and turns its responses into posts shown by a
 * StreamAdapter. Once the socket opens, it asks for post ids changed since the last sync. It
 * merges those with the ids stored in preferences, requests each post it hasn't received yet, and
 * then requests that post's votes. The model is shared through the postIds list, the posts map and
 * adapter.posts. Every outgoing request is a JSON message, and every reply comes back through
 * handleMessage.
 */
package dralalio.launcher.stream

import android.app.Application
import android.os.Handler
import android.util.SparseArray
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocketListener
import okhttp3.WebSocket
import dralalio.launcher.backend.model.common.GetAllPostIdsRequest
import dralalio.launcher.backend.model.common.GetAllPostIdsResponse
import dralalio.launcher.backend.model.common.GetPostByIdRequest
import dralalio.launcher.backend.model.common.GetPostByIdResponse
import dralalio.launcher.backend.model.common.GetVotesForPostRequest
import dralalio.launcher.backend.model.common.GetVotesForPostResponse
import dralalio.launcher.backend.model.common.VoteRequest
import dralalio.launcher.backend.model.common.VoteResponse
import dralalio.launcher.backend.model.common.WebSocketRequest
import dralalio.launcher.backend.model.common.WebSocketResponse
import dralalio.launcher.backend.model.common.toJson
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StreamModel(application: Application) : AndroidViewModel(application) {

    private var webSocket: WebSocket? = null
    private val launcher = LauncherApplication.getOrCreateComponent(application)
    private val socketListener = object : WebSocketListener() {

        override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?
        ) {
            // Clearing the field lets connectSocket pass its null check and open a new socket when
            // the delayed retry runs.
            this@StreamModel.webSocket = null
            // Retry the connection after a short delay
            handler.postDelayed({ connectSocket() }, 1000)
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // The socket is stored only once it is open, so sendRequest returns false until this
            // point.
            this@StreamModel.webSocket = webSocket
            refreshPostIds()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            launcher.launch {
                handleMessage(text)
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // Unlike onFailure, a normal close schedules no reconnect.
            this@StreamModel.webSocket = null
        }
    }
    /**
     * The init block calls connectSocket only after this and the other fields are set, because the
     * listener callbacks and the init code use handler and adapter.
     */
    private val handler = Handler()
    private val postIds = ArrayList<Int>()
    /**
     * Maps a post id to a received post; a present entry makes refreshPosts skip that id.
     */
    private val posts = SparseArray<ClientPost>()
    private val adapter = StreamAdapter(this)
    /**
     * Set to true when a refresh starts and to false once refreshPosts has sent its requests, not
     * when the replies arrive.
     */
    private val isRefreshing = MutableLiveData<Boolean>()

    init {
        connectSocket()

        // Adds the local post that marks the installation time
        launcher.launch {
            val installTime = withContext(Dispatchers.IO) {
                launcher.database.usageDao.getInstallTime()
            }

            // The local post goes only into adapter.posts and not into posts, so no votes response
            // ever matches it.
            adapter.posts.add(
                ClientPost.createLocal("Installed Example App!", installTime)
            )
        }
    }

    fun getLauncher() = launcher

    fun getAdapter() = adapter

    /**
     * The counts arrive later as a GetVotesForPostResponse and are applied in handleMessage.
     */
    fun requestVotesForPost(id: Int) {
        launcher.launch {
            sendRequest(GetVotesForPostRequest(id))
        }
    }

    /** Sends the vote for [optionId] of post [postId], then asks for the post's votes again. */
    fun vote(postId: Int, optionId: Int) {
        // Neither send's result is checked, so with no open socket both requests are dropped.
        launcher.launch {
            sendRequest(VoteRequest(postId, optionId))
            sendRequest(GetVotesForPostRequest(postId))
        }
    }

    fun connectSocket() {
        // When the stream is disabled, no socket is made and every sendRequest returns false.
        if (launcher.socketSession.isStreamDisabled) return

        if (webSocket == null) {
            val client: OkHttpClient = launcher.httpClient
            val builder = Request.Builder()
            // The URL comes from a system property, or from the default when the property is
            // unset.
            builder.url(System.getProperty("dralalio.launcher.stream_url", "https://stream.example/api")!!)
            // The connection is made asynchronously; the outcome reaches socketListener as onOpen
            // or onFailure.
            client.newWebSocket(builder.build(), socketListener)
        }
    }

    fun refreshPostIds() {
        isRefreshing.postValue(true)

        launcher.launch {
            // On first use this is 0, which asks for every id since the epoch.
            val lastSyncTime = launcher.preferences
                .getLong("dralalio.launcher.key.STREAM_LAST_SYNC_TIME", 0L)

            val sent = sendRequest(GetAllPostIdsRequest(lastSyncTime))

            // With no socket the ids are never requested, so only the posts for ids already known
            // are retried, and isRefreshing is reset there.
            if (!sent) {
                refreshPosts()
            }
        }
    }

    /**
     * Sends one request per missing id without waiting for replies; each post then arrives as a
     * GetPostByIdResponse.
     */
    private suspend fun refreshPosts() {
        withContext(Dispatchers.IO) {
            for (id in postIds) {
                if (posts.get(id) == null) {
                    requestPost(id)
                }
            }
        }

        isRefreshing.postValue(false)
    }

    private suspend fun requestPost(id: Int) {
        sendRequest(GetPostByIdRequest(id))
    }

    /**
     * Returns true only when a socket exists and send accepts the message; a null socket gives
     * false.
     */
    private suspend fun sendRequest(request: WebSocketRequest): Boolean {
        val data = withContext(Dispatchers.IO) {
            request.toJson(launcher.json)
        }

        return webSocket?.send(data) == true
    }

    /**
     * The WebSocketResponse serializer picks the concrete response type; a status other than 200
     * or 400 is ignored.
     */
    suspend fun handleMessage(text: String) {
        val response = withContext(Dispatchers.IO) {
            launcher.json.decodeFromString(
                WebSocketResponse.serializer(),
                text
            )
        }

        when (response) {
            is GetAllPostIdsResponse -> {
                when (response.status) {
                    200 -> {
                        // The server sends only the ids newer than the last sync, so the ids of
                        // earlier syncs are read back from the store and the new ones added.
                        postIds.clear()
                        launcher.preferences.getString("dralalio.launcher.key.STREAM_POST_IDS", null)
                            ?.split(",")?.mapTo(postIds) { it.toInt() }
                        postIds.addAll(response.postIds.orEmpty().filter { it !in postIds })

                        launcher.preferences
                            .edit()
                            .apply {
                                // An empty list writes nothing, so any earlier stored value stays.
                                if (postIds.isNotEmpty()) {
                                    putString(
                                        "dralalio.launcher.key.STREAM_POST_IDS",
                                        postIds.joinToString(",")
                                    )
                                }

                                // The sync time is the client clock at the moment the reply is
                                // handled.
                                putLong(
                                    "dralalio.launcher.key.STREAM_LAST_SYNC_TIME",
                                    System.currentTimeMillis()
                                )
                            }.apply()
                    }
                    400 -> throw RuntimeException("Implementation error - this should never happen")
                }

                // Runs after every status except 400, which throws first.
                refreshPosts()
            }

            is GetPostByIdResponse -> {
                when (response.status) {
                    200 -> {
                        val post = response.post!!
                        val clientPost = ClientPost(post)
                        // The map entry is added before the votes request, so the votes reply can
                        // find this post.
                        posts.put(post.id, clientPost)
                        adapter.posts.add(clientPost)

                        withContext(Dispatchers.IO) {
                            storePost(this@StreamModel, post)
                            sendRequest(GetVotesForPostRequest(post.id))
                        }
                    }
                    400 -> throw RuntimeException("Implementation error - this should never happen")
                }
            }

            is GetVotesForPostResponse -> {
                when (response.status) {
                    200 -> {
                        // Votes for an id that has no received post are dropped.
                        val post = posts.get(response.id)
                        if (post != null) {
                            post.voteData = response.voteData
                            // The index is looked up in adapter.posts, because that list also
                            // holds the local post and may differ from postIds order.
                            adapter.notifyItemChanged(adapter.posts.indexOf(post))
                        }
                    }
                    400 -> throw RuntimeException("Implementation error - this should never happen")
                }
            }

            // A vote is only acknowledged; its counts come with the next votes response.
            is VoteResponse -> {
                if (response.status == 400) throw RuntimeException("Implementation error - this should never happen")
            }
        }
    }
}
