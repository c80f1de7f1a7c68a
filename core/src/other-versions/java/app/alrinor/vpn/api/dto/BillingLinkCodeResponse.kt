package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/** Billing link code together with the bot URL and its expiry time. */
data class BillingLinkCodeResponse(
    @Json(name = "link_code") val linkCode: String,
    @Json(name = "bot_url") val botUrl: String,
    @Json(name = "expires_at") val expiresAt: String,
)
