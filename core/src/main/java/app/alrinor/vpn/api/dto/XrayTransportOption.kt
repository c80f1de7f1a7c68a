/*
 * Serializable Xray transport option that maps snake_case JSON keys to fields; servicePath may be
 * absent and then stays null.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class XrayTransportOption(
    @SerialName("endpoint") val endpoint: String,
    @SerialName("network") val network: String,
    @SerialName("flow") val flow: String,
    @SerialName("service_path") val servicePath: String? = null,
)
