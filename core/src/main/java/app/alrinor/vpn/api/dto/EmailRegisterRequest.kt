package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Регистрация email+password. */
@Serializable
data class EmailRegisterRequest(
    @SerialName("email") val email: String,
    @SerialName("password") val password: String
)
