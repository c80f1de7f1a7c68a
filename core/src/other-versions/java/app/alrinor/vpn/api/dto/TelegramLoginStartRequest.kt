package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Запрос, которым клиент начинает Telegram-авторизацию.
 */
data class TelegramLoginStartRequest(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "device_model") val deviceModel: String?,
)
