/*
 * Holds a nullable refresh token, serialized under the key refresh_token.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequest(
    @SerialName("refresh_token") val refreshToken: String?,
)
