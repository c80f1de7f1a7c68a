/*
 * Moshi maps the snake_case JSON keys onto these properties through the @Json names, and every
 * field is non-nullable with no default value.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

data class AwgTransport(
    @Json(name = "server_public_key") val serverPublicKey: String,
    @Json(name = "endpoint") val endpoint: String,
    @Json(name = "assigned_ip") val assignedIp: String,
    @Json(name = "allowed_ips") val allowedIps: List<String>,
    @Json(name = "awg_params") val awgParams: AwgParams,
)
