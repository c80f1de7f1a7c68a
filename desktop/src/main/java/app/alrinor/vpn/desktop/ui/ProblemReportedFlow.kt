/*
 * Narrows a MainViewModel event flow to ProblemReported events by collecting the source through a
 * ProblemReportedCollector that wraps the caller's collector.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.MainViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProblemReportedFlow(
    private val source: Flow<MainViewModel.Event>,
) : Flow<MainViewModel.Event.ProblemReported> {
    /**
     * This suspends until the source flow completes or is cancelled.
     */
    override suspend fun collect(collector: FlowCollector<MainViewModel.Event.ProblemReported>) {
        source.collect(ProblemReportedCollector(collector))
    }
}
