/*
 * Holds a referral summary decoded by kotlinx.serialization, mapping snake_case JSON keys to the
 * code, share and bot links, referred count, pending credits and ruble amounts.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an absent key decodes to null or zero, except canClaim, which
 * becomes true.
 */
@Serializable
data class ReferralSummaryResponse(
    val code: String? = null,
    @SerialName("share_url") val shareUrl: String? = null,
    @SerialName("bot_url") val botUrl: String? = null,
    @SerialName("referred_count") val referredCount: Int = 0,
    @SerialName("pending_credits") val pendingCredits: Int = 0,
    @SerialName("pending_credit_rub") val pendingCreditRub: Double = 0.0,
    @SerialName("referrer_reward_rub") val referrerRewardRub: Double = 0.0,
    @SerialName("referred_discount_rub") val referredDiscountRub: Double = 0.0,
    @SerialName("can_claim") val canClaim: Boolean = true,
)
