/*
 * Describes one plan decoded from JSON by kotlinx.serialization, with snake_case keys mapped to
 * properties.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BillingPlan(
    @SerialName("id") val id: String,
    @SerialName("name") val name: String,
    @SerialName("max_devices") val maxDevices: Int,
    @SerialName("duration_days") val durationDays: Int,
    @SerialName("price_rub") val priceRub: Double,
    @SerialName("period_months") val periodMonths: Int = 0,
    @SerialName("currency") val currency: String = "RUB",
    @SerialName("is_best") val isBest: Boolean = false,
)
