package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/** Регистрация push-токена устройства. */
data class PushTokenRequest(
    @Json(name = "token") val token: String,
    @Json(name = "platform") val platform: String = "android",
)
