package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ServerAlternative
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.vpn.VpnReportCodes
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel internal constructor(
    internal val dependencies: MainDependencies,
    internal val dispatchers: MainDispatchers,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope,
     * such as the timer and egress monitor.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.main)

    private var timerJob: Job? = null

    internal val _state = MutableStateFlow<UiState>(UiState())

    /** Alternative servers queued after the current one when re-establishing a session. */
    private var lastSeenAlternatives: List<ServerAlternative> = emptyList()
    /** Session id that re-establishment is working on. */
    private var reprovisionSessionId: String? = null
    private var egressMonitorJob: Job? = null
    private var connectedServerId: String? = null

    /**
     * The tunnel's transport died while connected: drops the connected state and
     * re-establishes the session, or tears the tunnels down when there is no session to keep.
     */
    private fun onTransportDied(protocol: String) {
        scope.launch {
            val current = _state.value
            // Checked inside the coroutine, so it sees the state at run time; a second death
            // report after the first has cleared `connected` does nothing.
            if (!current.connected) return@launch
            AppLog.w(TAG, "transport $protocol died mid-session; dropping the connected state")
            timerJob?.cancel()
            egressMonitorJob?.cancel()
            val sessionId = current.activeSessionId
            val serverId = connectedServerId
            _state.update {
                it.copy(
                    status = StatusKey.PROTOCOL_FALLBACK,
                    protocolLabel = null,
                    reconnecting = false,
                    connected = false,
                    sessionSecondsLeft = null,
                )
            }
            // Reporting and re-establishing both need the server and the session; without either,
            // only the tunnels are torn down.
            if (sessionId != null && serverId != null) {
                emitReport(
                    serverId,
                    VpnReportCodes.protocolCode(protocol),
                    3,
                    1,
                )
                reestablish(sessionId, serverId, protocol, StatusKey.PROTOCOL_FALLBACK)
            } else {
                teardownTunnels()
            }
        }
    }

    /**
     * A stall on the live tunnel: reports it and re-establishes the active session.
     */
    private fun onMidSessionStall(serverId: String, protocol: String) {
        // Read before launching, so a stall with no active session is neither reported nor
        // retried.
        val sessionId = _state.value.activeSessionId ?: return
        scope.launch {
            emitReport(
                serverId,
                VpnReportCodes.protocolCode(protocol),
                3,
                2,
            )
            reestablish(sessionId, serverId, protocol, StatusKey.PROTOCOL_FALLBACK)
        }
    }

    /**
     * Re-establishes the session: first on the same server with the given protocol, then with
     * the other protocol, then on last-seen alternatives until four servers are covered.
     * A transport failure keeps the session and reports the network state; any other failure
     * disconnects the session remotely and clears it.
     */
    private suspend fun reestablish(
        sessionId: String,
        serverId: String,
        protocol: String,
        status: StatusKey,
    ) {
        // Seeded with the current server, so an alternative naming it is skipped and at most three
        // alternatives are queued.
        var visited = mutableSetOf(serverId)
        val queue = ArrayDeque<Attempt>()
        queue.add(Attempt(serverId, protocol))
        // Any protocol other than "xray" is retried as "xray".
        queue.add(Attempt(serverId, if (protocol == "xray") "awg" else "xray"))
        // Example: the current server plus alternatives A, A, B, C, D queues A, B and C; the
        // duplicate A is skipped and D is dropped at four.
        lastSeenAlternatives.forEach { alt ->
            if (visited.size >= 4) return@forEach
            if (visited.add(alt.serverId)) queue.add(Attempt(alt.serverId, if (alt.protocol == 1) "xray" else "awg"))
        }
        _state.update {
            it.copy(
                connecting = false,
                status = status,
                protocolLabel = null,
                reconnecting = true,
            )
        }
        // Set before the attempts run, so it is already in place while they are in progress.
        reprovisionSessionId = sessionId
        runCatching { runAttempts(queue, visited) }.onSuccess { result ->
            dependencies.secureStore.saveSession(
                result.response.sessionId,
                result.response.protocol.toString(),
                result.awgPrivateKey,
                result.response.sessionExpiresAt,
            )
            dependencies.secureStore.saveTunnelConfig(result.configText)
            _state.update {
                it.copy(
                    connecting = false,
                    status = StatusKey.CONNECTED,
                    protocolLabel = VpnReportCodes.protocolLabel(result.response.protocol).uppercase(Locale.ROOT),
                    selectedServerId = connectedServerId ?: it.selectedServerId,
                    reconnecting = false,
                    connected = true,
                    activeSessionId = result.response.sessionId,
                    sessionSecondsLeft = result.response.sessionExpiresAt?.secondsUntil(),
                )
            }
            startTimer()
            // Restart egress monitoring for the server now in use.
            val reconnectedServerId = connectedServerId ?: serverId
            startEgressMonitor(
                serverId = reconnectedServerId,
                protocol = VpnReportCodes.protocolLabel(result.response.protocol),
            )
        }.onFailure { failure ->
            teardownTunnels()
            // The timer is stopped on both failure paths, since the session is no longer connected
            // either way.
            timerJob?.cancel()
            if (!failure.isTransportFailure()) {
                AppLog.e(TAG, "re-establish failed", failure)
                // An error from the remote disconnect is ignored, so the stored session is still
                // cleared and the state reset.
                withContext(dispatchers.io) {
                    runCatching { dependencies.vpnRepository.disconnect(sessionId) }
                }
                dependencies.secureStore.clearSession()
                // Only this branch disarms expiry; the transport-failure branch keeps the stored
                // session.
                disarmSessionExpiry()
                _state.update {
                    it.copy(
                        connecting = false,
                        status = StatusKey.CONNECT_FAILED,
                        protocolLabel = null,
                        lastError = failure.toErrorKey(),
                        reconnecting = false,
                        connected = false,
                        activeSessionId = null,
                        sessionSecondsLeft = null,
                    )
                }
            } else {
                // Nothing reached the backend: the stored session is kept and the state
                // reports whether the device is offline or the network is restricted.
                AppLog.w(TAG, "re-establish: nothing reached the backend — holding session $sessionId until the link is back", failure)
                val online = dependencies.networkMonitor.current().online
                _state.update {
                    it.copy(
                        connecting = false,
                        status = if (online) StatusKey.NETWORK_RESTRICTED else StatusKey.NETWORK_UNAVAILABLE,
                        protocolLabel = null,
                        lastError = networkErrorKey(failure),
                        reconnecting = false,
                        connected = false,
                        activeSessionId = null,
                        sessionSecondsLeft = null,
                    )
                }
            }
        }
    }

    private companion object {
        const val TAG = "AlriNorConnect"
    }
}
