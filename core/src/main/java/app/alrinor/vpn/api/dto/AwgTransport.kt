/*
 * Holds the connection settings decoded from snake_case JSON via kotlinx.serialization.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only alternative_endpoints may be absent from the JSON, decoding to null; any other missing key
 * makes decoding fail.
 */
@Serializable
data class AwgTransport(
    @SerialName("server_public_key") val serverPublicKey: String,
    @SerialName("endpoint") val endpoint: String,
    @SerialName("assigned_ip") val assignedIp: String,
    @SerialName("allowed_ips") val allowedIps: List<String>,
    @SerialName("awg_params") val awgParams: AwgParams,
    @SerialName("alternative_endpoints") val alternativeEndpoints: List<String>? = null,
)
