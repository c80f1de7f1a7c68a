/*
 * Holds one serializable control message: a required token and type string, plus optional
 * protocol, config, routing, endpoint and update settings.
 */
package app.alrinor.vpn.desktop.service

import kotlinx.serialization.Serializable

/**
 * When decoding, absent keys take these defaults, so only token and type are required.
 */
@Serializable
internal data class ControlRequest(
    val token: String,
    val type: String,
    val protocol: String? = null,
    val configText: String? = null,
    val localNetworkAccess: Boolean = false,
    val routingMode: String = "full",
    val domainBypassRoutes: List<String> = emptyList(),
    val endpoint: String? = null,
    val autoUpdate: Boolean? = null
)
