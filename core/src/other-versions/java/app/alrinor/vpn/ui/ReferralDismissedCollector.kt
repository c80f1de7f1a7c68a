/*
 * Stores each dismissal time the flow emits on the view model, then recomputes whether the
 * referral banner is visible and writes that into the state.
 */
package app.alrinor.vpn.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ReferralDismissedCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(at: Long) {
        viewModel.referralBannerDismissedAt = at
        viewModel._state.update { it.copy(referralBannerVisible = viewModel.isReferralBannerVisible()) }
    }
}
