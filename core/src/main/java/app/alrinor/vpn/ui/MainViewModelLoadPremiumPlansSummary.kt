/*
 * Loads the summary from the referral repository, the same call the referral-summary loader makes.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ReferralSummaryResponse

internal class MainViewModelLoadPremiumPlansSummary(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): ReferralSummaryResponse = viewModel.dependencies.referralRepository.summary()
}
