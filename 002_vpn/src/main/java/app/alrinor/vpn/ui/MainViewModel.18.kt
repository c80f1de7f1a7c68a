package app.alrinor.vpn.ui

import app.alrinor.vpn.logging.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.max

class MainViewModel(
    private val egressMonitorIntervalMillis: Long,
    private val dispatchers: MainDispatchers,
    private val dependencies: MainDependencies,
    private val scope: CoroutineScope,
) {
    private var connectedServerId: String? = null
    private var connectedProtocol: String? = null
    private var egressMonitorJob: Job? = null
    private val _state = MutableStateFlow(UiState())

    // Egress check after a confirmed tunnel: up to five attempts, 1.5 s apart.
    private suspend fun probeEgress(): Boolean {
        repeat(5) { attempt ->
            if (withContext(dispatchers.io) { dependencies.egressProbe.hasEgress() }) {
                return true
            }
            // No wait after the last attempt, so at most four 1.5 s delays (6 s) plus five probe
            // calls.
            if (attempt < 4) {
                delay(1500L)
            }
        }
        return false
    }

    // Stops both tunnel controllers; a failure in one does not prevent stopping the other.
    private suspend fun teardownTunnels() {
        withContext(dispatchers.io) {
            runCatching { dependencies.awgTunnelController.stop() }
            runCatching { dependencies.xrayTunnelController.stop() }
        }
    }

    // Periodically checks egress while connected; two failed checks in a row over a
    // usable link trigger a mid-session failover.
    private fun startEgressMonitor(serverId: String, protocol: String) {
        egressMonitorJob?.cancel()
        connectedProtocol = protocol
        // The protocol is recorded even when monitoring is disabled, so a reconnect signal can
        // still reuse it.
        if (egressMonitorIntervalMillis <= 0L) return
        egressMonitorJob = scope.launch {
            var failScore = 0
            while (isActive) {
                // The first check comes one full interval after the monitor starts, not
                // immediately.
                delay(egressMonitorIntervalMillis)
                if (!_state.value.connected) {
                    return@launch
                }
                // No egress judgement while the device is offline; start counting afresh.
                if (!dependencies.networkMonitor.current().online) {
                    failScore = 0
                    continue
                }
                val egressOk = withContext(dispatchers.io) { dependencies.egressProbe.hasEgress() }
                if (egressOk) {
                    // Floored at zero, so a run of good checks cannot bank credit against later
                    // failures.
                    failScore = max(0, failScore - 1)
                } else if (linkIsDead()) {
                    // Without a usable link the failure is not counted against the server.
                    AppLog.i("AlriNorConnect", "egress monitor: no egress and no usable link — holding the session on $serverId")
                } else {
                    failScore += 1
                    AppLog.w("AlriNorConnect", "egress monitor: no egress on $serverId ($failScore/2)")
                    // Two failures in a row are needed. A success only lowers the score by one, so
                    // alternating failure and success keeps it at 0 or 1 and never triggers
                    // failover.
                    if (failScore >= 2) {
                        onMidSessionStall(serverId, protocol)
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Handles a reconnect request for the connected server. A blank [signalServerId]
     * refers to the current server; a signal naming another server is ignored. If egress
     * still works the monitor is restarted, otherwise the session fails over.
     */
    internal fun onReconnectSignal(signalServerId: String) {
        val serverId = connectedServerId ?: return
        if (!_state.value.connected) return
        if (signalServerId.isNotBlank() && signalServerId != serverId) return

        // Cancelled before probing so the monitor cannot start its own failover while this check
        // runs. It is restarted only if egress is OK.
        egressMonitorJob?.cancel()
        scope.launch {
            if (withContext(dispatchers.io) { dependencies.egressProbe.hasEgress() }) {
                AppLog.i("AlriNorConnect", "reconnect nudge for $serverId: egress OK, ignoring")
                // Falls back to "awg" when no protocol has been recorded.
                startEgressMonitor(serverId, connectedProtocol ?: "awg")
                return@launch
            }
            AppLog.w("AlriNorConnect", "reconnect nudge for $serverId: egress dead, failing over")
            onMidSessionStall(serverId, connectedProtocol ?: "awg")
        }
    }

    private companion object
}
