/*
 * File-private no-argument callback that forwards each invocation to MainViewModel.openPremium.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.MainViewModel

private class OpenPremiumAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openPremium()
    }
}
