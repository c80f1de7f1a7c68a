/*
 * Reads the claimed referral code preference once, taking the flow's first emission and then
 * stopping collection.
 */
package app.alrinor.vpn.ui

import kotlinx.coroutines.flow.first

internal class MainViewModelLoadReferralClaimed(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): String = viewModel.dependencies.preferences.claimedReferralCode.first()
}
