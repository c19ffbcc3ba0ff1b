/*
 * Checks the stream backend in two ways. The first is the JSON form of the typed WebSocket
 * messages, encoded with kotlinx.serialization and needing no launcher. The second is the stream
 * screen fed by a local test server, where posts from an earlier sync must load again and a
 * recycled vote tile must show only its new post's options. The class runs on a bare Application,
 * and the screen tests switch to LauncherApplication and call LauncherProcess.start once the
 * server holds their posts. openStream and titles read the screen's RecyclerView and its
 * StreamAdapter.
 */
package dralalio.launcher.backend

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.LauncherProcess
import dralalio.launcher.R
import dralalio.launcher.backend.stream.StreamServerStandIn
import dralalio.launcher.backend.model.common.GetVotesForPostRequest
import dralalio.launcher.backend.model.common.GetVotesForPostResponse
import dralalio.launcher.backend.model.common.WebSocketRequest
import dralalio.launcher.backend.model.common.WebSocketResponse
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.stream.StreamActivity
import dralalio.launcher.stream.StreamAdapter
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamMessagesTest {
    private val json = Json

    @Test
    fun votesTravelAsTypedMessagesWithSparseCounts() {
        val request = json.encodeToString(WebSocketRequest.serializer(), GetVotesForPostRequest(7))
        // Through the WebSocketRequest serializer, the request gains a type field naming its kind,
        // written ahead of its own fields.
        assertEquals("""{"type":"get_votes","id":7}""", request)

        val text = """{"type":"get_votes","status":200,"id":7,"voteData":{"1":3,"4":5}}"""
        val response = json.decodeFromString(WebSocketResponse.serializer(), text) as GetVotesForPostResponse
        assertEquals(200, response.status)
        // voteData keeps only the options that have votes: keys 1 and 4 give two entries, not
        // five, and option 4 reads 5.
        assertEquals(2, response.voteData.size())
        assertEquals(5, response.voteData.get(4))
        // Encoding the decoded response gives the same text back, type field and key order
        // included.
        assertEquals(text, json.encodeToString(WebSocketResponse.serializer(), response))
    }

    /** Opens the stream screen and waits until its list holds [count] posts (the local one too). */
    private fun openStream(count: Int): Pair<RecyclerView, StreamAdapter> {
        val stream = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
        // The RecyclerView is taken as the first child of the content frame.
        val list = stream.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        val adapter = list.adapter as StreamAdapter
        // Waits with no minimum time until the adapter holds count items.
        LauncherProcess.idle(0) { adapter.itemCount >= count }
        return list to adapter
    }

    private fun titles(adapter: StreamAdapter) = (0 until adapter.itemCount).map { adapter.posts[it].post.title }

    @Test
    @Config(application = LauncherApplication::class)
    fun postsOfAnEarlierSyncLoadAgainBesideTheNewerOnes() {
        StreamServerStandIn.start().use { server ->
            server.addPost("""{"id":1,"title":"Article","type":"article","proOnly":false,"timestamp":1000}""")
            LauncherProcess.start()
            // One server post plus the local one.
            assertEquals(2, openStream(2).second.itemCount)
            // Published after that sync, so the server sends only this post's id next time.
            val later = System.currentTimeMillis() + 60_000
            server.addPost("""{"id":2,"title":"News","type":"article","proOnly":false,"timestamp":$later}""")

            // Three items: the local post, Article from the earlier sync, and News.
            val adapter = openStream(3).second
            // Other titles are filtered out, so this checks that both posts are present and that
            // News comes before Article.
            assertEquals(listOf("News", "Article"), titles(adapter).filter { it == "News" || it == "Article" })
        }
    }

    @Test
    @Config(application = LauncherApplication::class)
    fun aRecycledVoteTileShowsOnlyTheOptionsOfItsNewPost() {
        StreamServerStandIn.start().use { server ->
            server.addPost("""{"id":1,"title":"Shape?","type":"vote","proOnly":false,"timestamp":2000,""" +
                    """"voteOptions":[{"id":11,"data":"Round"},{"id":12,"data":"Square"}]}""")
            server.addPost("""{"id":2,"title":"Dots?","type":"vote","proOnly":false,"timestamp":1000,""" +
                    """"voteOptions":[{"id":21,"data":"Yes"},{"id":22,"data":"No"},{"id":23,"data":"Maybe"}]}""")
            LauncherProcess.start()
            // Two vote posts plus the local one.
            val (list, adapter) = openStream(3)
            val shape = titles(adapter).indexOf("Shape?")
            val dots = titles(adapter).indexOf("Dots?")

            // One tile, as the list recycles it: bound to a post, voted on there, then bound to another.
            val tile = adapter.createViewHolder(list, adapter.getItemViewType(shape))
            adapter.bindViewHolder(tile, shape)
            val items = tile.itemView.findViewById<LinearLayout>(R.id.stream_vote_items)
            // Votes for the second option, Square, on the first post.
            items.getChildAt(1).performClick()
            LauncherProcess.settle()
            adapter.bindViewHolder(tile, dots)

            assertEquals(View.VISIBLE, items.visibility)
            val options = (0 until items.childCount).map { (items.getChildAt(it) as RadioButton).text.toString() }
            assertEquals(3, options.size)
            // The check is containment, not equality, so text around the option does not fail it.
            listOf("Yes", "No", "Maybe").forEachIndexed { i, option -> assertTrue(options[i], option in options[i]) }
        }
    }
}
