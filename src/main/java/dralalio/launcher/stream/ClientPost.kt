/*
 * Pairs a backend Post with a client display type, built from local text, a backend Post, or
 * stored entities with their vote options.
 */
package dralalio.launcher.stream

import android.util.SparseIntArray
import dralalio.launcher.backend.model.common.Post
import dralalio.launcher.backend.model.common.VoteOption
import kotlinx.serialization.json.Json

data class ClientPost(val type: Int, val post: Post) {
    var voteData: SparseIntArray? = null

    /** Whether the user voted on this post here, so that its tile shows the results. */
    var voted = false

    companion object {
        fun createLocal(text: String, timestamp: Long): ClientPost {
            // Local posts always get client type 1.
            return ClientPost(1, text, timestamp)
        }
    }

    /**
     * The text is wrapped in a Post with id 0, backend type "local" and the flag false.
     */
    constructor(type: Int, text: String, timestamp: Long) : this(type, Post(0, text, "local", false, timestamp))

    // Derives the client type from the post's backend type
    constructor(post: Post) : this(
        when (post.type) {
            "giveaway" -> 4
            "vote" -> 3
            else -> 2
        },
        post
    )

    /**
     * Goes through the Post-only constructor, so the client type comes from entity.type. The
     * lowest flag bit becomes the boolean, and no options gives null rather than an empty list.
     */
    constructor(
        entity: PostEntity,
        options: List<VoteOptionEntity>,
        format: Json
    ) : this(
        Post(
            entity.id,
            entity.title,
            entity.type,
            (entity.flags and 1) == 1,
            entity.timestamp,
            entity.imgUrl,
            entity.content,
            if (options.isEmpty()) null else options.map {
                // Each option's stored data is parsed as JSON text, so malformed data throws and
                // the whole construction fails.
                VoteOption(
                    it.id,
                    format.parseToJsonElement(it.data)
                )
            }
        )
    )
}
