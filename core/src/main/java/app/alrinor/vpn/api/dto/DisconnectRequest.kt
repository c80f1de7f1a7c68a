/*
 * Request body holding a single session identifier, serialized under the key session_id.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisconnectRequest(
    @SerialName("session_id") val sessionId: String,
)
