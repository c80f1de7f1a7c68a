/*
 * Adapts MainViewModel.selectRoutingMode into a callback that takes the chosen RoutingMode and
 * passes it straight through.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.ui.MainViewModel

internal class SelectRoutingModeAction(
    private val viewModel: MainViewModel,
) : (RoutingMode) -> Unit {
    override fun invoke(mode: RoutingMode) {
        viewModel.selectRoutingMode(mode)
    }
}
