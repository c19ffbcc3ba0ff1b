/*
 * Holds a flat copy of a stream post with value equality over all seven fields, so entities built
 * from the same data compare and hash alike; the secondary constructor maps a backend Post into
 * this shape.
 */
package dralalio.launcher.stream

import dralalio.launcher.backend.model.common.Post

class PostEntity(
    val id: Int,
    val title: String,
    val type: String,
    val timestamp: Long,
    val imgUrl: String?,
    val content: String?,
    val flags: Int
) {
    /**
     * The post's proOnly flag is packed into flags as 1 when true and 0 when false.
     */
    constructor(post: Post) : this(
        post.id,
        post.title,
        post.type,
        post.timestamp,
        post.imgUrl,
        post.content,
        if (post.proOnly) 1 else 0
    )

    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else other is PostEntity &&
                this.id == other.id &&
                this.title == other.title &&
                this.type == other.type &&
                this.timestamp == other.timestamp &&
                this.imgUrl == other.imgUrl &&
                this.content == other.content &&
                this.flags == other.flags
    }

    /**
     * Folds every field that equals compares into a 31-based hash, with null optional fields
     * adding 0, so equal entities always give equal hashes.
     */
    override fun hashCode(): Int {
        var result = id
        result = result * 31 + (title?.hashCode() ?: 0)
        result = result * 31 + (type?.hashCode() ?: 0)
        result = result * 31 + timestamp.hashCode()
        result = result * 31 + (imgUrl?.hashCode() ?: 0)
        result = result * 31 + (content?.hashCode() ?: 0)
        return result * 31 + flags
    }

    override fun toString(): String {
        return "PostEntity(id=$id, title=$title, type=$type, timestamp=$timestamp, imgUrl=$imgUrl, content=$content, flags=$flags)"
    }
}
