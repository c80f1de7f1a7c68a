package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Тело запроса Google sign-in.
 *
 * Поле в JSON называется `id_token`, НЕ `idToken` (snake_case), поэтому
 * нужен @Json(name = "id_token"). `device_id` может быть null.
 */
data class GoogleSignInRequest(
    @Json(name = "id_token") val idToken: String,
    @Json(name = "device_id") val deviceId: String?
)
