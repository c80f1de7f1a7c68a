/*
 * Returns the referral repository's summary, the same request the premium-plans summary loader
 * makes.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ReferralSummaryResponse

internal class MainViewModelLoadReferralSummary(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): ReferralSummaryResponse = viewModel.dependencies.referralRepository.summary()
}
