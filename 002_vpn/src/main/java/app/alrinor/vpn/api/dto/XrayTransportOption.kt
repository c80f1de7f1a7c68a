package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Only servicePath may be absent or null; the other three fields are non-null strings.
 */
data class XrayTransportOption(
    @Json(name = "endpoint") val endpoint: String,
    @Json(name = "network") val network: String,
    @Json(name = "flow") val flow: String,
    @Json(name = "service_path") val servicePath: String? = null,
)
