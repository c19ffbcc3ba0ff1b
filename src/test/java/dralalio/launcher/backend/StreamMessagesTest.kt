package dralalio.launcher.backend

import android.app.Application
import dralalio.launcher.backend.model.common.GetVotesForPostRequest
import dralalio.launcher.backend.model.common.GetVotesForPostResponse
import dralalio.launcher.backend.model.common.WebSocketRequest
import dralalio.launcher.backend.model.common.WebSocketResponse
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamMessagesTest {
    private val json = Json

    @Test
    fun votesTravelAsTypedMessagesWithSparseCounts() {
        val request = json.encodeToString(WebSocketRequest.serializer(), GetVotesForPostRequest(7))
        assertEquals("""{"type":"get_votes","id":7}""", request)

        val text = """{"type":"get_votes","status":200,"id":7,"voteData":{"1":3,"4":5}}"""
        val response = json.decodeFromString(WebSocketResponse.serializer(), text) as GetVotesForPostResponse
        assertEquals(200, response.status)
        assertEquals(2, response.voteData.size())
        assertEquals(5, response.voteData.get(4))
        assertEquals(text, json.encodeToString(WebSocketResponse.serializer(), response))
    }
}
