/*
 * Serializable data class whose properties map to snake_case JSON keys via @SerialName, carrying
 * server, protocol, phase, outcome and optional timing, traffic, error and transport details.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so callers may omit them; under default Json settings,
 * properties left at their defaults are not written.
 */
@Serializable
data class VpnReportRequest(
    @SerialName("server_id") val serverId: String,
    @SerialName("protocol") val protocol: Int,
    @SerialName("phase") val phase: Int,
    @SerialName("outcome") val outcome: Int,
    @SerialName("latency_ms") val latencyMs: Int? = null,
    @SerialName("bytes_after_connect") val bytesAfterConnect: Long? = null,
    @SerialName("error_code") val errorCode: String? = null,
    @SerialName("nonce") val nonce: String,
    @SerialName("transport") val transport: String? = null,
)
