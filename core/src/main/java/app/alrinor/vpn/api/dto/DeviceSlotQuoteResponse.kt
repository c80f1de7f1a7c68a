/*
 * Carries a device slot price quote decoded with kotlinx.serialization, mapping snake_case JSON
 * keys onto camelCase properties.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All properties have defaults, so absent keys decode to them; reason starts at 0, matching
 * DeviceSlotUnavailableReasons.NONE.
 */
@Serializable
data class DeviceSlotQuoteResponse(
    val available: Boolean = false,
    val reason: Int = 0,
    val slots: Int = 1,
    @SerialName("price_rub")
    val priceRub: Double = 0.0,
    @SerialName("monthly_price_rub")
    val monthlyPriceRub: Double = 0.0,
    @SerialName("min_price_rub")
    val minPriceRub: Double = 0.0,
    @SerialName("days_remaining")
    val daysRemaining: Int = 0,
    @SerialName("device_allowance")
    val deviceAllowance: Int = 0,
    @SerialName("extra_device_slots")
    val extraDeviceSlots: Int = 0,
    @SerialName("expires_at")
    val expiresAt: String? = null,
)
