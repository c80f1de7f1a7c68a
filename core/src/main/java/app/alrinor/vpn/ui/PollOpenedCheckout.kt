package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.CheckoutResponse

/**
 * Polls the link code of a checkout that has been opened for the resulting payment state.
 */
internal suspend fun MainViewModel.pollOpenedCheckout(opened: CheckoutResponse) {
    // Only the link code is used; the rest of the checkout response is ignored.
    pollCheckout(opened.linkCode)
}
