package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Proxy host, port and login pair; the password arrives as a plain string.
 */
data class ProxyCredentials(
    @Json(name = "host") val host: String,
    @Json(name = "port") val port: Int,
    @Json(name = "username") val username: String,
    @Json(name = "password") val password: String,
)
