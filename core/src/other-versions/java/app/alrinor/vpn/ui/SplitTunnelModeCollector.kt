/*
 * Copies each split-tunnel mode the flow emits into the view model's state; update applies the
 * copy again if the state changed meanwhile.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.split.SplitTunnelMode
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SplitTunnelModeCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<SplitTunnelMode> {
    override suspend fun emit(mode: SplitTunnelMode) {
        viewModel._state.update { it.copy(splitTunnelMode = mode) }
    }
}
