package app.alrinor.vpn.ui

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.vpn.VpnReportCodes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    private val dependencies: MainDependencies,
    private val dispatchers: MainDispatchers,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(UiState(loading = true))
    private val _events = MutableSharedFlow<Event>()
    private var adUserId: String? = null
    private var adsInitialized: Boolean = false
    private var connectedServerId: String? = null
    private var egressMonitorJob: Job? = null
    private var vpnDisclosureAcceptedAt: Long = 0L

    fun requestConnect() {
        // Zero means the disclosure was never accepted; the permission request waits until it is.
        if (vpnDisclosureAcceptedAt == 0L) {
            _state.update { it.copy(vpnDisclosureRequested = true) }
            return
        }
        // With no subscriber collecting at that moment, a SharedFlow without replay drops the
        // event.
        scope.launch { _events.emit(Event.RequestTunnelPermission) }
    }

    fun connectSelected() {
        val serverId = _state.value.selectedServerId ?: return
        val maintenance = _state.value.maintenance
        // Blocking maintenance is checked before the premium gate, so it wins even for free users.
        if (maintenance?.blocking == true) {
            _state.update { it.copy(error = ErrorKey.MAINTENANCE_BLOCKED, status = StatusKey.READY, protocol = null) }
            return
        }
        if (!_state.value.isPremium && !dependencies.freeTierEnabled) {
            openPremium()
            return
        }
        // The network check runs before any ad is shown, so an offline user never watches one.
        if (!dependencies.networkMonitor.current().online) {
            _state.update {
                it.copy(
                    loading = false,
                    status = StatusKey.NETWORK_UNAVAILABLE,
                    protocol = null,
                    error = ErrorKey.NETWORK_UNAVAILABLE,
                    localtimeApplied = false,
                )
            }
            return
        }
        // Stops the previous session's egress monitor before a new attempt, so it cannot report
        // against the new connection.
        egressMonitorJob?.cancel()
        scope.launch {
            _state.update {
                it.copy(
                    loading = true,
                    status = StatusKey.CONNECTING,
                    protocol = null,
                    error = null,
                    localtimeApplied = false,
                )
            }
            runCatching {
                // Free users must watch a rewarded ad, and the reward must be confirmed, before connecting.
                if (!_state.value.isPremium) {
                    _state.update { it.copy(status = StatusKey.AD_OPENING) }
                    adUserId?.let { initializeAdsOnce(it) }
                    val shown = dependencies.rewardedAds.showRewardedAd()
                    if (!shown) throw IllegalStateException("ad_not_completed")
                    _state.update { it.copy(status = StatusKey.AD_CONFIRMING, protocol = null) }
                    val verified = withContext(dispatchers.io) {
                        // A null adUserId throws here and ends as a connect failure.
                        dependencies.apiClient.checkRewardGranted(requireNotNull(adUserId))
                    }
                    if (!verified) throw IllegalStateException("ad_reward_failed")
                }
                _state.update { it.copy(status = StatusKey.CONNECTING, protocol = null, localtimeApplied = true) }
                val server = _state.value.servers.find { it.id == serverId }
                // A server missing from the list falls back to protocol code 0.
                val preferredProtocol = VpnReportCodes.protocolLabel(server?.preferredProtocol ?: 0)
                val isPremium = _state.value.isPremium
                AppLog.i("AlriNorConnect", "connect: reward ok, preferred=$preferredProtocol premium=$isPremium")
                val connected = connectWithFallback(serverId, preferredProtocol)
                AppLog.i("AlriNorConnect", "connect: session=${connected.response.sessionId} proto=${connected.response.protocol} up + egress-verified")
                // The session and tunnel config are saved only after connectWithFallback returns,
                // so a failed attempt saves nothing.
                dependencies.secureStore.saveSession(
                    connected.response.sessionId,
                    connected.response.protocol.toString(),
                    connected.awgPrivateKey,
                    connected.response.sessionExpiresAt,
                )
                dependencies.secureStore.saveTunnelConfig(connected.configText)
                _state.update {
                    it.copy(
                        loading = false,
                        status = StatusKey.CONNECTED,
                        connectedServerId = connectedServerId ?: it.selectedServerId,
                        sessionId = connected.response.sessionId,
                        remainingSeconds = connected.response.sessionExpiresAt?.secondsUntil(),
                        protocol = VpnReportCodes.protocolLabel(connected.response.protocol).uppercase(),
                        localtimeApplied = false,
                        connected = true,
                    )
                }
                startTimer()
                startEgressMonitor(connectedServerId ?: serverId, VpnReportCodes.protocolLabel(connected.response.protocol))
            }.onFailure { error ->
                val errorKey = error.toErrorKey()
                // Expected refusals are logged at info without a stack trace; anything else is
                // logged as an error.
                if (errorKey in EXPECTED_CONNECT_REFUSALS) {
                    AppLog.i("AlriNorConnect", "connect refused: ${error.message}")
                } else {
                    AppLog.e("AlriNorConnect", "connect failed at some step", error)
                }
                _state.update {
                    it.copy(
                        loading = false,
                        status = StatusKey.CONNECT_FAILED,
                        protocol = null,
                        error = errorKey,
                        localtimeApplied = false,
                    )
                }
            }
        }
    }

    private suspend fun initializeAdsOnce(userId: String) {
        // The flag is set before the suspending initialize call, so a second caller during
        // initialization skips it. If initialize throws, the flag stays set and it is never
        // retried.
        if (adsInitialized) return
        adsInitialized = true
        dependencies.rewardedAds.initialize(userId)
    }

}
