/*
 * Moshi maps a user record from snake_case JSON keys; a missing email becomes null and a missing
 * email_verified becomes false.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

data class UserMeResponse(
    @Json(name = "user_id") val userId: String,
    @Json(name = "tier") val tier: Int,
    @Json(name = "device_id") val deviceId: String?,
    @Json(name = "plan_id") val planId: String?,
    @Json(name = "email") val email: String? = null,
    @Json(name = "email_verified") val emailVerified: Boolean = false,
)
