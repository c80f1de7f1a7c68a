package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Ответ на старт Telegram-авторизации: nonce, `bot_url` и срок жизни
 * запроса (`expires_in`).
 */
data class TelegramLoginStartResponse(
    @Json(name = "nonce") val nonce: String,
    @Json(name = "bot_url") val botUrl: String,
    @Json(name = "expires_in") val expiresIn: Int,
)
