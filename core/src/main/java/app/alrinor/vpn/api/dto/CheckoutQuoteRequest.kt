package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Checkout quote request with an optional referral_code. */
@Serializable
data class CheckoutQuoteRequest(
    @SerialName("referral_code") val referralCode: String? = null,
)
