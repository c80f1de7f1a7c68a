package app.alrinor.vpn.referral

import app.alrinor.vpn.api.dto.ReferralSummaryResponse

/** Seam for the app layer over the referral endpoints. */
interface ReferralGateway {
    suspend fun summary(): ReferralSummaryResponse
    /**
     * Returns the full summary type, not just the new code.
     */
    suspend fun issueCode(): ReferralSummaryResponse
}
