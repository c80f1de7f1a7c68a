package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/** Запрос сброса пароля. */
data class PasswordResetRequest(
    @Json(name = "email") val email: String
)
