/*
 * Copies each emitted value into vpnDisclosureAcceptedAt on the view model; the UI state is not
 * updated here.
 */
package app.alrinor.vpn.ui

import kotlinx.coroutines.flow.FlowCollector

private class VpnDisclosureCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        viewModel.vpnDisclosureAcceptedAt = value
    }
}
