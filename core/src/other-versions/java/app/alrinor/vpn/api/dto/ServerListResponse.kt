/*
 * Wraps the JSON servers array as a list of ServerItem entries.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

data class ServerListResponse(
    @Json(name = "servers") val servers: List<ServerItem>
)
