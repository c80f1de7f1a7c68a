/*
 * Exposes MainViewModel.cancelCheckout as a no-argument callback; each invocation forwards exactly
 * one call.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.MainViewModel

internal class CancelCheckoutAction(
    private val viewModel: MainViewModel,
) : () ->Unit {
    override fun invoke() {
        viewModel.cancelCheckout()
    }
}
