package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/** Checkout quote request with an optional referral_code. */
data class CheckoutQuoteRequest(
    @Json(name = "referral_code") val referralCode: String? = null,
)
