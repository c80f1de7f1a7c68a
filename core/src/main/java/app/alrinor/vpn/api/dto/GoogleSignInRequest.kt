/*
 * Holds an ID token and a nullable device ID, serialized under the keys id_token and device_id.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoogleSignInRequest(
    @SerialName("id_token") val idToken: String,
    @SerialName("device_id") val deviceId: String?,
)
