/*
 * Asks the referral repository to issue a code and returns its summary response unchanged.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ReferralSummaryResponse

internal class MainViewModelIssueReferralCode(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): ReferralSummaryResponse = viewModel.dependencies.referralRepository.issueCode()
}
