/*
 * Forwards both referral gateway calls straight to the API client and returns its summary response
 * unchanged.
 */
package app.alrinor.vpn.referral

import app.alrinor.vpn.api.AlriNorApi
import app.alrinor.vpn.api.dto.ReferralSummaryResponse

class ReferralRepository(private val api: AlriNorApi) : ReferralGateway {
    override suspend fun summary() = api.referralSummary()
    override suspend fun issueCode(): ReferralSummaryResponse = api.createReferralCode()
}
