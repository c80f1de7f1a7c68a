package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Missing plans parse as an empty list; missing applied_code stays null.
 */
data class CheckoutQuoteResponse(
    @Json(name = "plans") val plans: List<PlanQuote> = emptyList(),
    @Json(name = "applied_code") val appliedCode: String? = null,
)
