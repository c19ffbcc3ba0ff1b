package shared

import kotlinx.serialization.json.JsonElement

/**
 * What a vote option carries, as the stream server sends it. Its text form is its JSON, which is
 * how it is stored and read back.
 */
typealias VoteOptionData = JsonElement
