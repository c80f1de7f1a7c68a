/*
 * Holds one subscription's plan, device limits, status and billing data, read by Moshi from
 * snake_case keys.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

data class SubscriptionDetails(
    @Json(name = "id") val id: String,
    @Json(name = "plan_id") val planId: String,
    @Json(name = "plan_name") val planName: String,
    @Json(name = "max_devices") val maxDevices: Int,
    @Json(name = "plan_devices") val planDevices: Int = 0,
    @Json(name = "extra_device_slots") val extraDeviceSlots: Int = 0,
    @Json(name = "status") val status: Int,
    @Json(name = "started_at") val startedAt: String,
    @Json(name = "expires_at") val expiresAt: String?,
    @Json(name = "days_remaining") val daysRemaining: Int?,
    @Json(name = "payment_provider") val paymentProvider: Int?,
    @Json(name = "price_paid_rub") val pricePaidRub: Double?
)
