/*
 * Immutable snapshot of the referral screen; its defaults describe an idle state with no code,
 * zero counts and rewards, and claiming allowed.
 */
package app.alrinor.vpn.ui

data class ReferralUiState(
    val loading: Boolean = false,
    val issuing: Boolean = false,
    val code: String? = null,
    val shareUrl: String? = null,
    val botUrl: String? = null,
    val referredCount: Int = 0,
    val pendingCredits: Int = 0,
    val pendingCreditRub: Double = 0.0,
    val referrerRewardRub: Double = 0.0,
    val referredDiscountRub: Double = 0.0,
    val canClaim: Boolean = true,
    val claimedCode: String? = null,
    val error: ErrorKey? = null,
)
