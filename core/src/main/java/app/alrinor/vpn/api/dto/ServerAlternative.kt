/*
 * Holds one server_id and an integer protocol, both required when decoded from JSON.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServerAlternative(
    @SerialName("server_id") val serverId: String,
    val protocol: Int,
)
