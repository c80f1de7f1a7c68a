/*
 * Describes one timed session read by kotlinx.serialization; start and expiry stay unparsed
 * strings, while remaining and total time are whole seconds.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuotaActiveSession(
    @SerialName("session_id") val sessionId: String,
    @SerialName("started_at") val startedAt: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("seconds_remaining") val secondsRemaining: Int,
    @SerialName("seconds_total") val secondsTotal: Int,
)
