package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Response body for checking an emailed code; the result comes from the JSON key verified.
 */
data class EmailVerifyResponse(
    @Json(name = "verified") val verified: Boolean
)
