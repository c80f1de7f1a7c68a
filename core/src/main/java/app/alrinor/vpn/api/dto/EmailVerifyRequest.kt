package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Верификация кода из письма. */
@Serializable
data class EmailVerifyRequest(
    @SerialName("email") val email: String,
    @SerialName("code") val code: String
)
