/*
 * Moshi reads a transport's connection settings from snake_case JSON, where every field except
 * servicePath and alternatives must be a non-null string.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Alternatives holds further XrayTransportOption entries and, like servicePath, is null when its
 * key is absent.
 */
data class XrayTransport(
    @Json(name = "uuid") val uuid: String,
    @Json(name = "endpoint") val endpoint: String,
    @Json(name = "server_name") val serverName: String,
    @Json(name = "public_key") val publicKey: String,
    @Json(name = "short_id") val shortId: String,
    @Json(name = "flow") val flow: String,
    @Json(name = "network") val network: String,
    @Json(name = "security") val security: String,
    @Json(name = "fingerprint") val fingerprint: String,
    @Json(name = "spider_x") val spiderX: String,
    @Json(name = "service_path") val servicePath: String? = null,
    @Json(name = "alternatives") val alternatives: List<XrayTransportOption>? = null,
)
