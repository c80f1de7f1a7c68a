package app.alrinor.vpn.ui

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext

internal class ConnectCancellation(
    private val viewModel: MainViewModel,
    private val job: Job,
) {
    suspend operator fun invoke() {
        try {
            job.cancelAndJoin()
        } catch (cancelErr: Throwable) {
            viewModel.connectCancelling = false
            throw cancelErr
        }
        viewModel.connectCancelling = false
        // A tunnel the stopped attempt already brought up goes down with it.
        viewModel.teardownTunnels()
        // Capture the id and clear it before disconnecting, so teardown uses the captured session.
        val orphan = viewModel.reprovisionSessionId
        viewModel.reprovisionSessionId = null
        viewModel.disconnect()
        viewModel.dependencies.killSwitch.releaseAfterFailedConnect()
        if (orphan != null) {
            withContext(viewModel.dispatchers.io) {
                // Best-effort teardown of the orphaned session; failures are ignored.
                runCatching { viewModel.dependencies.vpnRepository.disconnect(orphan) }
                Unit
            }
        }
    }
}
