package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Тело запроса logout.
 *
 * Поле в JSON называется `refresh_token`, НЕ `refreshToken`.
 */
data class LogoutRequest(
    @Json(name = "refresh_token") val refreshToken: String?
)
