/*
 * Names the session to close, sent as session_id.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

data class DisconnectRequest(
    @Json(name = "session_id")
    val sessionId: String
)
