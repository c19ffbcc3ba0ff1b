/*
 * Serializable vote choice holding an integer id and a VoteOptionData value that may be null.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable
import shared.VoteOptionData

@Serializable
data class VoteOption(
    val id: Int,
    val data: VoteOptionData?
)
