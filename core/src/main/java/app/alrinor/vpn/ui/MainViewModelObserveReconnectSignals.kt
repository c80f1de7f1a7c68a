/*
 * Acts as a collector for a String flow, passing every emitted value to the view model's
 * onReconnectSignal.
 */
package app.alrinor.vpn.ui

import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelObserveReconnectSignals(
    private val viewModel: MainViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.onReconnectSignal(value)
    }
}
