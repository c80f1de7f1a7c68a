/*
 * Describes one Xray transport as a kotlinx-serializable record, mapping snake_case JSON keys onto
 * camelCase properties.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only servicePath and alternatives may be missing from the JSON, in which case they become null;
 * every other key must be present for decoding to succeed.
 */
@Serializable
data class XrayTransport(
    val uuid: String,
    val endpoint: String,
    @SerialName("server_name") val serverName: String,
    @SerialName("public_key") val publicKey: String,
    @SerialName("short_id") val shortId: String,
    val flow: String,
    val network: String,
    val security: String,
    val fingerprint: String,
    @SerialName("spider_x") val spiderX: String,
    @SerialName("service_path") val servicePath: String? = null,
    val alternatives: List<XrayTransportOption>? = null
)
