/*
 * Pairs a port number with a token as one value that kotlinx.serialization can encode and decode.
 */
package app.alrinor.vpn.desktop.service

import kotlinx.serialization.Serializable

@Serializable
data class ControlInfo(val port: Int, val token: String)
