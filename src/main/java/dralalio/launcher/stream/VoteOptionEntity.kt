/*
 * Holds one vote option's data, tied to a post by postId.
 */
package dralalio.launcher.stream

data class VoteOptionEntity(
        val id: Int,
        val postId: Int,
        val data: String)
