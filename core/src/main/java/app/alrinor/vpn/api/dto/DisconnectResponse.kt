/*
 * Response holding a session identifier and an integer duration in seconds, mapped from the
 * snake_case keys session_id and duration_seconds.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisconnectResponse(
    @SerialName("session_id") val sessionId: String,
    @SerialName("duration_seconds") val durationSeconds: Int,
)
