/*
 * Suspends until the stored claimed referral code flow emits, then returns only that first value.
 */
package app.alrinor.vpn.ui

import kotlinx.coroutines.flow.first

internal class MainViewModelLoadPremiumPlansClaimed(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): String = viewModel.dependencies.preferences.claimedReferralCode.first()
}
