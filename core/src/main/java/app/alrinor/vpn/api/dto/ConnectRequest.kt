/*
 * Serializable body of a connect request, with SerialName mapping the camelCase properties to
 * snake_case JSON keys.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers must pass serverId, protocol and publicKey (which may be null); the other properties
 * fall back to their defaults.
 */
@Serializable
data class ConnectRequest(
    @SerialName("public_key") val publicKey: String?,
    @SerialName("server_id") val serverId: String,
    val mode: Int = 0,
    @SerialName("client_type") val clientType: Int = 0,
    val protocol: Int,
    @SerialName("idempotency_key") val idempotencyKey: String? = null,
    val engine: Int? = null,
    @SerialName("previous_session_id") val previousSessionId: String? = null,
)
