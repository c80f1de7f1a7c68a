package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Начало входа через Telegram: DeviceId + модель устройства.
 */
@Serializable
data class TelegramLoginStartRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_model") val deviceModel: String?,
)
