/*
 * Exposes MainViewModel.startTrial as a no-argument callback; each invocation forwards exactly one
 * call.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.MainViewModel

internal class StartTrialAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startTrial()
    }
}
