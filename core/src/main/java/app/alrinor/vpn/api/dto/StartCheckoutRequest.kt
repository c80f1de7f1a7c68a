/*
 * Serializes checkout parameters to JSON, with plan, payment method and referral fields under
 * snake_case keys; referral code, kind and slots default to null.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StartCheckoutRequest(
    @SerialName("plan_id") val planId: String?,
    @SerialName("payment_method") val paymentMethod: Int,
    @SerialName("referral_code") val referralCode: String? = null,
    val kind: Int? = null,
    val slots: Int? = null,
)
