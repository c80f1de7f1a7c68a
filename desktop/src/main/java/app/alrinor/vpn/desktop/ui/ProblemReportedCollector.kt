/*
 * Forwards only ProblemReported events from a MainViewModel event stream to the downstream
 * collector and drops every other event type without emitting anything.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.MainViewModel
import kotlinx.coroutines.flow.FlowCollector

class ProblemReportedCollector(
    private val downstream: FlowCollector<MainViewModel.Event.ProblemReported>,
) : FlowCollector<MainViewModel.Event> {
    /**
     * For a non-matching event this returns at once, so the source continues with its next event.
     */
    override suspend fun emit(value: MainViewModel.Event) {
        if (value is MainViewModel.Event.ProblemReported) downstream.emit(value)
    }
}
