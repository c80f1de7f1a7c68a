package app.alrinor.vpn.ui

import app.alrinor.vpn.logging.AppLog
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(
    private val dependencies: MainDependencies,
    private val dispatchers: MainDispatchers,
    private val scope: CoroutineScope
) {
    private var timerJob: Job? = null
    private var egressMonitorJob: Job? = null
    private var sessionSettleInFlight = false

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private companion object

    // reconciles the persisted session against the server and drives the restore /
    // teardown state machine.
    fun syncSessionState() {
        scope.launch {
            val session = try {
                withContext(dispatchers.io) { loadActiveSessionState() }
            } catch (_: Throwable) {
                // A failed check is not read as "no session": the tunnel and state stay as they
                // are.
                AppLog.i("AlriNorConnect", "sync: session check failed, leaving state untouched")
                return@launch
            }
            // Publish device usage whenever the session state provides it.
            session.toDeviceUsage()?.let { usage ->
                _state.update { it.copy(deviceUsage = usage) }
            }
            val active = session?.session
            if (active != null) {
                val protocolLabel = storedProtocolLabel(
                    dependencies.secureStore.readSessionProtocol()
                ).uppercase(Locale.ROOT)
                val sessionId = active.sessionId
                _state.update {
                    it.copy(
                        status = StatusKey.CONNECTED,
                        protocol = protocolLabel,
                        connected = true,
                        sessionId = sessionId,
                        secondsRemaining = active.secondsRemaining ?: it.secondsRemaining
                    )
                }
                settleSession(sessionId, active.serverId)
                return@launch
            }
            if (_state.value.connected) {
                AppLog.i("AlriNorConnect", "sync: no active session on the server")
            }
            reconcileDisappearedSession()
        }
    }

    // restores the tunnel for a live session; only one settle runs at a time.
    private suspend fun settleSession(sessionId: String, serverId: String) {
        // A second sync while a settle is running returns here, so the timer and the tunnel
        // restore never run twice at once.
        if (sessionSettleInFlight) return
        sessionSettleInFlight = true
        try {
            startTimer()
            when (restoreTunnelIfNeeded()) {
                RestoreOutcome.RESTORED -> resumeMonitoring(serverId)
                // fall back to stale-session handling when recovery fails.
                RestoreOutcome.NO_EGRESS -> {
                    // Stale-session handling runs only when recovery reports false.
                    if (!recoverStaleTunnel(sessionId, serverId)) {
                        reconcileStaleSession()
                    }
                }
                RestoreOutcome.NO_TUNNEL -> reconcileStaleSession()
            }
        } finally {
            // Reset in finally so a failure or cancellation does not block every later settle.
            sessionSettleInFlight = false
        }
    }

    // refreshes device usage from the active session state.
    fun refreshDeviceUsage() {
        scope.launch {
            val session = try {
                withContext(dispatchers.io) { loadActiveSessionState() }
            } catch (_: Throwable) {
                // A failed load is treated as no session instead of propagating.
                null
            }
            session.toDeviceUsage()?.let { usage ->
                _state.update { it.copy(deviceUsage = usage) }
            }
        }
    }

    // tears down a leftover tunnel once the server no longer reports a session.
    private suspend fun reconcileDisappearedSession() {
        // Either the UI flag or a live controller counts, so a tunnel still running while the
        // state says disconnected is also torn down.
        val hadTunnel = _state.value.connected ||
            dependencies.awgTunnelController.isActive() ||
            dependencies.xrayTunnelController.isActive()
        // Nothing was up, so no SESSION_ENDED status is shown.
        if (!hadTunnel) return
        timerJob?.cancel()
        egressMonitorJob?.cancel()
        teardownTunnels()
        dependencies.secureStore.clearSession()
        disarmSessionExpiry()
        _state.update {
            it.copy(
                status = StatusKey.SESSION_ENDED,
                protocol = null,
                connected = false,
                sessionId = null,
                secondsRemaining = null
            )
        }
    }

    private enum class RestoreOutcome { RESTORED, NO_EGRESS, NO_TUNNEL }

}
