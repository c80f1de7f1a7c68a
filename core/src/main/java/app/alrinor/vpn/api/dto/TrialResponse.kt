/*
 * Decodes a trial-start reply with kotlinx.serialization; none of the three snake_case keys has a
 * default, so each must be present.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrialResponse(
    @SerialName("subscription_id") val subscriptionId: String,
    @SerialName("expires_at")      val expiresAt: String,
    @SerialName("max_devices")     val maxDevices: Int,
)
