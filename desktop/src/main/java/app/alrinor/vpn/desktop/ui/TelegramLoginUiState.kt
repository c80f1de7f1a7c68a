package app.alrinor.vpn.desktop.ui

/**
 * Локальное UI-состояние входа через Telegram.
 *
 *  - `starting` — вход запускается.
 *  - `awaiting` — ждём ответа от Telegram.
 *  - `error=null` — нет ошибки.
 */
data class TelegramLoginUiState(
    val starting: Boolean = false,
    val awaiting: Boolean = false,
    val error: AuthError? = null,
)
