package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ на начало входа через Telegram: nonce, bot_url и срок действия.
 */
@Serializable
data class TelegramLoginStartResponse(
    @SerialName("nonce") val nonce: String,
    @SerialName("bot_url") val botUrl: String,
    @SerialName("expires_in") val expiresIn: Int,
)
