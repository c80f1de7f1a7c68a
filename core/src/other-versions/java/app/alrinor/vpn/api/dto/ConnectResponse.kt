/*
 * Holds the reply to a connect request, with the session id, protocol, DNS servers and
 * per-transport settings read from snake_case JSON through Moshi.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * awg, xray and proxy are nullable, so any of them may be absent; alternatives defaults to an
 * empty list.
 */
data class ConnectResponse(
    @Json(name = "session_id")
    val sessionId: String,

    @Json(name = "protocol")
    val protocol: Int,

    @Json(name = "dns")
    val dns: List<String>,

    @Json(name = "session_expires_at")
    val sessionExpiresAt: String?,

    @Json(name = "awg")
    val awg: AwgTransport?,

    @Json(name = "xray")
    val xray: XrayTransport?,

    @Json(name = "proxy")
    val proxy: ProxyCredentials?,

    @Json(name = "alternatives")
    val alternatives: List<ServerAlternative> = emptyList()
)
