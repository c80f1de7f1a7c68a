/*
 * Holds one session record decoded by kotlinx.serialization, with its snake_case JSON keys mapped
 * onto these properties.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The expiry and remaining seconds accept JSON null, and both times are kept as unparsed strings.
 */
@Serializable
data class ActiveSession(
    @SerialName("session_id") val sessionId: String,
    val protocol: Int,
    @SerialName("server_id") val serverId: String,
    val country: String,
    @SerialName("country_code") val countryCode: String,
    @SerialName("started_at") val startedAt: String,
    @SerialName("expires_at") val expiresAt: String?,
    @SerialName("seconds_remaining") val secondsRemaining: Int?,
)
