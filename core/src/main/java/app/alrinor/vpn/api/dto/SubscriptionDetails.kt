package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Subscription ─────────────────────────────────────────────────────────────

@Serializable
data class SubscriptionDetails(
    @SerialName("id") val id: String,
    @SerialName("plan_id") val planId: String,
    @SerialName("plan_name") val planName: String,
    @SerialName("max_devices") val maxDevices: Int,
    @SerialName("plan_devices") val planDevices: Int = 0,
    @SerialName("extra_device_slots") val extraDeviceSlots: Int = 0,
    @SerialName("status") val status: Int,
    @SerialName("started_at") val startedAt: String,
    @SerialName("expires_at") val expiresAt: String?,
    @SerialName("days_remaining") val daysRemaining: Int?,
    @SerialName("payment_provider") val paymentProvider: Int?,
    @SerialName("price_paid_rub") val pricePaidRub: Double?
)
