package app.alrinor.vpn.ui

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.net.NetworkStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Only a new online link that still holds after two seconds reaches onNetworkAvailable.
 */
internal class NetworkStatusCollector(
    private val viewModel: MainViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<NetworkStatus> {
    override suspend fun emit(status: NetworkStatus) {
    // A lost link is not acted on: the session and tunnel are left alone.
    val previous = viewModel.lastNetworkStatus
        // Stored before any early return, so the next emission is compared against this one, even
        // when offline.
        viewModel.lastNetworkStatus = status
        if (!status.online) {
            AppLog.i(
                "AlriNorConnect",
                "network: link lost — leaving the session and tunnel alone",
            )
            return
        }
        // Same link announced again — nothing to do.
        if (previous != null && previous.online && previous.handle == status.handle) {
            return
        }

        // Wait out a brief flap, then act only if the link actually settled.
        delay(2_000)

        val settled = viewModel.dependencies.networkMonitor.current()
        // A different handle after the wait means the link changed meanwhile.
        if (!settled.online || settled.handle != status.handle) {
            AppLog.i(
                "AlriNorConnect",
                "network: link ${status.transport} did not settle, waiting for the next change",
            )
            return
        }
        // Failures are logged, not rethrown.
        scope.runCatching { viewModel.onNetworkAvailable(settled) }
            .onFailure { error -> AppLog.e("AlriNorConnect", "network: handling a link change failed", error) }
    }
}
