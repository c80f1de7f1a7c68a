/*
 * File-private no-argument callback that forwards each invocation to MainViewModel.requestConnect.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.MainViewModel

private class RequestConnectAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.requestConnect()
    }
}
