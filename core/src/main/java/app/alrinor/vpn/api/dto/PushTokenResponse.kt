/*
 * Carries the server's reply flag, read from the JSON key "success".
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PushTokenResponse(
    @SerialName("success") val success: Boolean,
)
