/*
 * Returns the closed session's id and its duration in whole seconds.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

data class DisconnectResponse(
    @Json(name = "session_id")
    val sessionId: String,

    @Json(name = "duration_seconds")
    val durationSeconds: Int
)
