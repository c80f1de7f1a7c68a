/*
 * Holds a proxy endpoint and its login, which kotlinx.serialization maps from the JSON keys host,
 * port, username and password.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProxyCredentials(
    @SerialName("host") val host: String,
    @SerialName("port") val port: Int,
    @SerialName("username") val username: String,
    @SerialName("password") val password: String,
)
