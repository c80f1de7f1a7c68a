package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/** Ответ logout. */
data class LogoutResponse(
    @Json(name = "success") val success: Boolean
)
