/*
 * Describes one post as a serializable record whose image, content and vote options may be absent.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * Fields without defaults are required when decoding; missing optional ones become null.
 */
@Serializable
data class Post(
    val id: Int,
    val title: String,
    val type: String,
    val proOnly: Boolean,
    val timestamp: Long,
    val imgUrl: String? = null,
    val content: String? = null,
    val voteOptions: List<VoteOption>? = null,
)
