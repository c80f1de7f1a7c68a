/*
 * Carries a checkout reply decoded from JSON, with snake_case keys mapped onto the Kotlin
 * properties.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so a reply missing any key fails to decode.
 */
@Serializable
data class CheckoutResponse(
    @SerialName("link_code") val linkCode: String,
    @SerialName("payment_url") val paymentUrl: String,
    @SerialName("original_price_rub") val originalPriceRub: Double,
    @SerialName("discount_rub") val discountRub: Double,
    @SerialName("amount_rub") val amountRub: Double,
    val provider: Int,
    @SerialName("expires_at") val expiresAt: String,
)
