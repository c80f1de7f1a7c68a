/*
 * Moshi-mapped subscription: plan_id is required, while the expiry string and the day count may be
 * null.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

data class QuotaSubscription(
    @Json(name = "plan_id") val planId: String,
    @Json(name = "expires_at") val expiresAt: String?,
    @Json(name = "days_remaining") val daysRemaining: Int?,
)
