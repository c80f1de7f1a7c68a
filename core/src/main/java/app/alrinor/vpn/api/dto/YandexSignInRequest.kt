package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Yandex sign-in request: the authorization [code], its PKCE [codeVerifier], the
 * [redirectUri] used for authorization and an optional [deviceId].
 */
@Serializable
data class YandexSignInRequest(
    @SerialName("code") val code: String,
    @SerialName("code_verifier") val codeVerifier: String,
    @SerialName("redirect_uri") val redirectUri: String,
    @SerialName("device_id") val deviceId: String?,
)
