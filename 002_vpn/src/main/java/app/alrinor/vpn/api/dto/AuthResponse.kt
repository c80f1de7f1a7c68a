package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Tokens and user id from authentication; all four fields are non-null and have no defaults.
 */
data class AuthResponse(
    @Json(name = "access_token") val accessToken: String,
    @Json(name = "refresh_token") val refreshToken: String,
    @Json(name = "expires_in") val expiresIn: Int,
    @Json(name = "user_id") val userId: String,
)
