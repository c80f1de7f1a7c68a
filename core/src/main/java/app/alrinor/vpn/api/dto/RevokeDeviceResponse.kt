package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `@SerialName` 保留蛇形——`device_id` / `revoked_at` / `sessions_ended`。
 */
@Serializable
data class RevokeDeviceResponse(
    @SerialName("device_id") val deviceId: String,
    @SerialName("revoked_at") val revokedAt: String? = null,
    @SerialName("sessions_ended") val sessionsEnded: Int = 0,
)
