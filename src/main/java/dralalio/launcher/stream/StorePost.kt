/*
 * Stores a backend Post, then its vote options keyed by the post's id; the post goes in first so
 * that the options refer to a stored row.
 */
package dralalio.launcher.stream

import dralalio.launcher.backend.model.common.Post

internal fun storePost(streamModel: StreamModel, post: Post) {
            streamModel.getLauncher().database.getPostDao().run {
                insert(PostEntity(post))

                // Null vote options skip this, so only the post row is stored.
                post.voteOptions?.let { voteOptions ->
                    insertVoteOptions(voteOptions.map {
                        VoteOptionEntity(it.id, post.id, it.data.toString()) })
                }
            }
        }
