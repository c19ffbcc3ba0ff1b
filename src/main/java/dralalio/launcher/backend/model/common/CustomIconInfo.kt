/*
 * Immutable five-string record that kotlinx.serialization can encode and decode.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any field is absent.
 */
@Serializable
data class CustomIconInfo (
    val appPackageName: String,
    val appClassName: String,
    val iconIPPN: String,
    val iconResourceName: String,
    val launcherIPPN: String
)
