package app.alrinor.vpn.ui

import app.alrinor.vpn.logging.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(
    private val dependencies: MainDependencies,
    private val dispatchers: MainDispatchers,
    /** Clock used to stamp the VPN disclosure acceptance. */
    private val timeSource: () -> Long,
    private val scope: CoroutineScope,
) {

    private val _state = MutableStateFlow(UiState())

    private var vpnDisclosureAcceptedAt: Long = 0L

    /**
     * Records the disclosure acceptance, persists it in the background and
     * goes straight on to the connect request.
     */
    fun acceptVpnDisclosure() {
        // The clock is read once so the in-memory stamp and the persisted stamp are the same
        // value.
        val now = timeSource()
        vpnDisclosureAcceptedAt = now
        _state.update { it.copy(showVpnDisclosure = false) }
        scope.launch {
            withContext(dispatchers.io) {
                persistVpnDisclosure(now)
            }
        }
        // Runs without waiting for the launched write, so connecting never waits on disk I/O.
        requestConnect()
    }

    fun dismissVpnDisclosure() {
        _state.update { it.copy(showVpnDisclosure = false) }
    }
    private var timerJob: Job? = null
    private var egressMonitorJob: Job? = null
    private var refreshInFlight: Boolean = false

    fun disconnect() {
        // Falls back to the stored session id when the state holds none; with neither, nothing is
        // done and no state changes.
        val sessionId = _state.value.activeSessionId
            ?: dependencies.secureStore.readSessionId() ?: return
        // Cancelled synchronously, before the coroutine starts, so the monitor cannot report on a
        // tunnel being torn down.
        egressMonitorJob?.cancel()
        scope.launch {
            _state.update {
                it.copy(
                    isLoading = true,
                    status = StatusKey.DISCONNECTING,
                    errorMessage = null,
                    infoMessage = null,
                )
            }
            AppLog.i("AlriNorConnect", "disconnect: start")
            withContext(dispatchers.io) {
                sendDisconnect()
            }
            // Best-effort cleanup: a failure is only logged, the session is
            // still dropped below.
            val backendCleanup = withContext(dispatchers.io) {
                // runCatching keeps a cleanup failure from skipping the local teardown below.
                runCatching { cleanupBackend(sessionId) }
            }
            backendCleanup.onFailure {
                AppLog.w(
                    "AlriNorConnect",
                    "disconnect: backend cleanup failed (best-effort; reaper will collect)",
                    it,
                )
            }
            dependencies.secureStore.clearSession()
            timerJob?.cancel()
            AppLog.i("AlriNorConnect", "disconnect: done")
            disarmSessionExpiry()
            _state.update {
                it.copy(
                    isLoading = false,
                    status = StatusKey.DISCONNECTED,
                    errorMessage = null,
                    connected = false,
                    activeSessionId = null,
                    sessionExpiresAt = null,
                )
            }
        }
    }

    fun onSignedIn() {
        scope.launch {
            // Whatever is left of a previous session (a tunnel that was up,
            // a live connection or a stored session id) is torn down before
            // the incoming account's state is loaded.
            val tunnelWasUp = dependencies.signInSessionCloser.consumeTunnelWasUp()
            // True only when nothing is left of a previous session: no tunnel was up, no
            // connection and no session id.
            val signInTransition = !tunnelWasUp &&
                !_state.value.connected &&
                _state.value.activeSessionId == null
            if (!signInTransition) {
                egressMonitorJob?.cancel()
                timerJob?.cancel()
                withContext(dispatchers.io) {
                    resetSignedOutState()
                }
                dependencies.secureStore.clearSession()
                disarmSessionExpiry()
                _state.update {
                    it.copy(
                        status = StatusKey.DISCONNECTED,
                        errorMessage = null,
                        connected = false,
                        activeSessionId = null,
                        sessionExpiresAt = null,
                    )
                }
            }
            _state.update {
                it.copy(
                    isLoading = true,
                    status = StatusKey.LOADING,
                    infoMessage = null,
                    isRefreshing = true,
                )
            }
            refreshInFlight = true
            try {
                // The finally block clears the flag and the refreshing state even when the refresh
                // throws or is cancelled.
                refreshRound()
            } finally {
                refreshInFlight = false
                _state.update { it.copy(isRefreshing = false) }
            }
            // Reconnects only when a previous session was torn down and the refreshed account is
            // premium.
            if (!signInTransition && _state.value.isPremium) {
                AppLog.i("AlriNorConnect", "signed in as premium with a tunnel up: reconnecting")
                connectSelected()
            }
        }
    }
    fun logout() {
        scope.launch {
            _state.update {
                it.copy(
                    isLoading = true,
                    status = StatusKey.LOGGING_OUT,
                    errorMessage = null,
                    infoMessage = null,
                )
            }
            timerJob?.cancel()
            withContext(dispatchers.io) {
                revokeSession()
            }
            dependencies.secureStore.clearSession()
            disarmSessionExpiry()
            _state.update {
                it.copy(
                    signedIn = false,
                    isPremium = false,
                    isTrial = false,
                    accountId = null,
                    connected = false,
                    activeSessionId = null,
                    sessionExpiresAt = null,
                )
            }
            // Runs after the signed-out state is set, so the refresh sees no account or session.
            refresh()
        }
    }

}
