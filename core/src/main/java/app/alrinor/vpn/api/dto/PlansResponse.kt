/*
 * Decodes a plan list together with integer payment method codes, which default to an empty list
 * when the payment_methods key is absent.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlansResponse(
    val plans: List<BillingPlan>,
    @SerialName("payment_methods")
    val paymentMethods: List<Int> = emptyList(),
)
