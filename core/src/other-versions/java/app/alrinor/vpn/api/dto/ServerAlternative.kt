/*
 * Moshi reads the server_id and integer protocol JSON keys into this pair.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

data class ServerAlternative(
    @Json(name = "server_id") val serverId: String,
    @Json(name = "protocol") val protocol: Int
)
