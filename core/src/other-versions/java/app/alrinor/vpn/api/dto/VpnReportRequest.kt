/*
 * Holds a report body that Moshi writes out under snake_case JSON keys.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Protocol, phase and outcome are plain integers; latency, byte count and error code default to
 * null, while nonce must always be given.
 */
data class VpnReportRequest(
    @Json(name = "server_id") val serverId: String,
    @Json(name = "protocol") val protocol: Int,
    @Json(name = "phase") val phase: Int,
    @Json(name = "outcome") val outcome: Int,
    @Json(name = "latency_ms") val latencyMs: Int? = null,
    @Json(name = "bytes_after_connect") val bytesAfterConnect: Long? = null,
    @Json(name = "error_code") val errorCode: String? = null,
    @Json(name = "nonce") val nonce: String,
)
