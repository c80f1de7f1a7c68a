/*
 * Serializable request body whose optional referral_code defaults to null when no code is given.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BillingLinkCodeRequest(
    @SerialName("referral_code") val referralCode: String? = null,
)
