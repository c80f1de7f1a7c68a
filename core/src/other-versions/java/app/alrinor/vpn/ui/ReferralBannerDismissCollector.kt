/*
 * Takes each dismiss count from a flow, stores it on the view model, then recomputes banner
 * visibility in the shared state.
 */
package app.alrinor.vpn.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class ReferralBannerDismissCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Set before the state update so that isReferralBannerVisible sees the new count if it
        // reads this field.
        viewModel.referralBannerDismissCount = value
        viewModel._state.update {
            it.copy(referralBannerVisible = viewModel.isReferralBannerVisible())
        }
    }
}
