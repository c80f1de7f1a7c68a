/*
 * Holds a checkout quote: plans default to an empty list and applied_code to null when the JSON
 * omits them.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckoutQuoteResponse(
    @SerialName("plans") val plans: List<PlanQuote> = emptyList(),
    @SerialName("applied_code") val appliedCode: String? = null,
)
