package dralalio.launcher.stream

import kotlin.jvm.internal.Ref

// Caches the post held by the captured reference under its id and tells the adapter it changed.
private fun cachePutSuspendLambda(streamModel: StreamModel, ref: Ref.ObjectRef<Any?>) {
                    // ref.element must hold a ClientPost; any other value, including null, throws
                    // here.
                    streamModel.posts.put((ref.element as ClientPost).post.id, ref.element as ClientPost)
                    streamModel.adapter.postsUpdater.notifyPostChanged(ref.element as ClientPost)
                }
