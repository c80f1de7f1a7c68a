package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/** Вход по email + password. */
data class EmailLoginRequest(
    @Json(name = "email") val email: String,
    @Json(name = "password") val password: String
)
