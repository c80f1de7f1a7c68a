package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/** Верификация кода из письма. */
data class EmailVerifyRequest(
    @Json(name = "email") val email: String,
    @Json(name = "code") val code: String
)
