/*
 * Wraps a list of ServerItem entries decoded with kotlinx.serialization.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.Serializable

/**
 * The servers field has no default, so decoding fails without it.
 */
@Serializable
data class ServerListResponse(
    val servers: List<ServerItem>,
)
