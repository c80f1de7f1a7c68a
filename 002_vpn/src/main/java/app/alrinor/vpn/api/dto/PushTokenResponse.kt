package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Reply to push-token registration; only the success flag is read.
 */
data class PushTokenResponse(
    @Json(name = "success") val success: Boolean,
)
