package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Timestamps stay unparsed strings; elapsed time is secondsTotal minus secondsRemaining.
 */
data class QuotaActiveSession(
    @Json(name = "session_id") val sessionId: String,
    @Json(name = "started_at") val startedAt: String,
    @Json(name = "expires_at") val expiresAt: String,
    @Json(name = "seconds_remaining") val secondsRemaining: Int,
    @Json(name = "seconds_total") val secondsTotal: Int,
)
