package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Запрос, которым клиент опрашивает бекенд о статусе
 * Telegram-авторизации.
 */
data class TelegramLoginPollRequest(
    @Json(name = "nonce") val nonce: String,
    @Json(name = "device_id") val deviceId: String,
)
