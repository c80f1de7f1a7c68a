package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ на отправку одноразового кода: адрес, на который он ушёл,
 * срок его действия и задержка до повторной отправки.
 */
@Serializable
data class OtpChallengeResponse(
    @SerialName("email") val email: String,
    @SerialName("expires_in") val expiresIn: Int,
    @SerialName("resend_in") val resendIn: Int,
)
