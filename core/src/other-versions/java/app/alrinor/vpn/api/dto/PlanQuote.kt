package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/** Цена плана и активной скидки. */
data class PlanQuote(
    @Json(name = "plan_id") val planId: String,
    @Json(name = "original_price_rub") val originalPriceRub: Double,
    @Json(name = "discount_rub") val discountRub: Double,
    @Json(name = "final_price_rub") val finalPriceRub: Double,
    @Json(name = "discount_type") val discountType: String? = null,
)
