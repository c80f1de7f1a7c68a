/*
 * Describes one active session; Moshi maps each snake_case JSON key onto a camelCase property.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * startedAt and expiresAt stay unparsed strings; expiresAt and secondsRemaining are nullable, so
 * the payload may send null for them.
 */
data class ActiveSession(
    @Json(name = "session_id") val sessionId: String,
    @Json(name = "protocol") val protocol: Int,
    @Json(name = "server_id") val serverId: String,
    @Json(name = "country") val country: String,
    @Json(name = "country_code") val countryCode: String,
    @Json(name = "started_at") val startedAt: String,
    @Json(name = "expires_at") val expiresAt: String?,
    @Json(name = "seconds_remaining") val secondsRemaining: Int?,
)
