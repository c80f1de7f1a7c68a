package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Yandex sign-in request: the authorization [code], its PKCE [codeVerifier], the
 * [redirectUri] used for authorization and an optional [deviceId].
 */
data class YandexSignInRequest(
    @Json(name = "code") val code: String,
    @Json(name = "code_verifier") val codeVerifier: String,
    @Json(name = "redirect_uri") val redirectUri: String,
    @Json(name = "device_id") val deviceId: String?,
)
