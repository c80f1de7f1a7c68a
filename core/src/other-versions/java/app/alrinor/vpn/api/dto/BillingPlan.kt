/*
 * Moshi maps snake_case plan JSON onto these properties; periodMonths, currency and isBest have
 * Kotlin defaults of 0, "RUB" and false, while the other fields have no default.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

data class BillingPlan(
    @Json(name = "id") val id: String,
    @Json(name = "name") val name: String,
    @Json(name = "max_devices") val maxDevices: Int,
    @Json(name = "duration_days") val durationDays: Int,
    @Json(name = "price_rub") val priceRub: Double,
    @Json(name = "period_months") val periodMonths: Int = 0,
    @Json(name = "currency") val currency: String = "RUB",
    @Json(name = "is_best") val isBest: Boolean = false,
)
