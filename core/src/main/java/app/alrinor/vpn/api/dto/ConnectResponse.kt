/*
 * Models a kotlinx.serialization response that pairs a session id and DNS list with optional awg,
 * xray and proxy transport settings plus alternative servers.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only serverId, alternatives and ipv6First have defaults and may be absent from the JSON; with
 * default Json settings, nullable fields without defaults, such as awg, must still appear, even as
 * null.
 */
@Serializable
data class ConnectResponse(
    @SerialName("session_id") val sessionId: String,
    @SerialName("server_id") val serverId: String? = null,
    @SerialName("protocol") val protocol: Int,
    @SerialName("dns") val dns: List<String>,
    @SerialName("session_expires_at") val sessionExpiresAt: String?,
    @SerialName("awg") val awg: AwgTransport?,
    @SerialName("xray") val xray: XrayTransport?,
    @SerialName("proxy") val proxy: ProxyCredentials?,
    @SerialName("alternatives") val alternatives: List<ServerAlternative> = emptyList(),
    @SerialName("ipv6_first") val ipv6First: Boolean = false,
)
