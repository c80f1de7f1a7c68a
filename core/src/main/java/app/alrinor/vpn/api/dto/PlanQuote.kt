/*
 * Holds one plan's price quote, decoded from snake_case JSON keys: the original price, the
 * discount and the final price in rubles.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing discount_type key decodes as null.
 */
@Serializable
data class PlanQuote(
    @SerialName("plan_id")
    val planId: String,
    @SerialName("original_price_rub")
    val originalPriceRub: Double,
    @SerialName("discount_rub")
    val discountRub: Double,
    @SerialName("final_price_rub")
    val finalPriceRub: Double,
    @SerialName("discount_type")
    val discountType: String? = null,
)
