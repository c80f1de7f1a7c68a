package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/** Регистрация email+password. */
data class EmailRegisterRequest(
    @Json(name = "email") val email: String,
    @Json(name = "password") val password: String
)
