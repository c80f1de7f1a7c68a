/*
 * Copies each routing mode the flow emits into the view model's state, replacing only that field
 * and leaving the rest of the state as it was.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.tunnel.RoutingMode
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RoutingModeCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<RoutingMode> {
    override suspend fun emit(mode: RoutingMode) {
        viewModel._state.update { it.copy(routingMode = mode) }
    }
}
