package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Запрос на завершение сброса пароля. */
@Serializable
data class PasswordResetConfirmRequest(
    @SerialName("email") val email: String,
    @SerialName("code") val code: String,
    @SerialName("new_password") val newPassword: String,
)
