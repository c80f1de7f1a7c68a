package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Регистрация push-токена устройства. */
@Serializable
data class PushTokenRequest(
    @SerialName("token") val token: String,
    @SerialName("platform") val platform: String = "android",
    @SerialName("language") val language: String? = null,
)
