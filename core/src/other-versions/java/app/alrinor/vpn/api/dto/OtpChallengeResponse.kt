package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Ответ старта OTP-challenge: `{ email, expires_in, resend_in }`.
 */
data class OtpChallengeResponse(
    @Json(name = "email") val email: String,
    @Json(name = "expires_in") val expiresIn: Int,
    @Json(name = "resend_in") val resendIn: Int
)
