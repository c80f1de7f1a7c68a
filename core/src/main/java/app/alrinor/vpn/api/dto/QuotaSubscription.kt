/*
 * Subscription details nested in the quota payload; the expiry stays an unparsed string, and both
 * expiry fields accept null.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuotaSubscription(
    @SerialName("plan_id") val planId: String,
    @SerialName("expires_at") val expiresAt: String?,
    @SerialName("days_remaining") val daysRemaining: Int?,
)
