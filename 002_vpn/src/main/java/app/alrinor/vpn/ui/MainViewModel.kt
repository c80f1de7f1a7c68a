package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ServerAlternative
import app.alrinor.vpn.api.dto.XrayTransport
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.net.LinkState
import app.alrinor.vpn.net.NetworkStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(
    private val dependencies: MainDependencies,
    private val dispatchers: MainDispatchers = MainDispatchers(),
    private val connectRetryDelayMillis: Long = 5_000,
    private val timerTickMillis: Long = 1_000,
    private val egressMonitorIntervalMillis: Long = EGRESS_MONITOR_INTERVAL_MS,
    private val networkPollIntervalMillis: Long = NETWORK_POLL_MS,
    private val timeSource: () -> Long = { System.currentTimeMillis() }
) {
    // SupervisorJob keeps one failed observer coroutine from cancelling the others that share this
    // scope.
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.main)
    private var timerJob: Job? = null
    private var lastSeenAlternatives: List<ServerAlternative> = emptyList()
    private var lastSeenXrayTransport: XrayTransport? = null

    private var reprovisionSessionId: String? = null
    private var connectedServerId: String? = null
    private var storedServerId: String? = null
    private var connectedProtocol: String? = null

    private var egressMonitorJob: Job? = null
    private var settingsApplyJob: Job? = null
    private var refreshInFlight = false
    private var sessionSettleInFlight = false
    private var lastAutoRefreshAt: Long? = null
    // Time of the last stranded-session retry, so a flapping link can't fire SyncSession in a tight loop.
    private var lastStrandedRetryAt = 0L
    private var lastRecoveryHandle: Long? = null
    private var lastRecoveryAt = 0L
    private var lastNetworkStatus: NetworkStatus? = null
    private var referralBannerDismissedAt = 0L
    private var referralBannerDismissCount = 0
    private var vpnDisclosureAcceptedAt = 0L

    private var adUserId: String? = null
    private var adsInitialized = false
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    // With no replay or buffer, an event emitted while nothing is collecting is dropped, and emit
    // suspends until every current collector has taken it.
    private val _events = MutableSharedFlow<Event>()
    val events: SharedFlow<Event> = _events

    // Properties initialise in declaration order, so this block has to stay below _state and
    // _events, which the observers and refresh() read.
    init {
        observePreferences()
        observeReconnectSignals()
        observeTransportDeath()
        observeNetwork()
        refresh()
    }

    // An Xray tunnel that stops without being asked to is treated as a transport death.
    private fun observeTransportDeath() {
        dependencies.xrayTunnelController.setOnUnexpectedStop { onTransportDied("xray") }
    }

    private fun observeReconnectSignals() {
        scope.launch {
            dependencies.reconnectSignals.collect { syncSessionState() }
        }
    }

    // Watch the underlay: a periodic poll retries a stranded session once the link is usable,
    // and link status changes are followed as they arrive.
    private fun observeNetwork() {
        // A poll interval of zero or less turns the poll loop off, and only the status collector
        // below runs.
        if (networkPollIntervalMillis > 0) {
            scope.launch {
                while (isActive) {
                    delay(networkPollIntervalMillis)
                    val current = _state.value
                    val inFlight = current.connected ||
                        current.status == StatusKey.CONNECT_FAILED ||
                        current.status == StatusKey.SESSION_ENDED
                    // Nothing is in flight and no session id is stored, so there is nothing to
                    // recover.
                    if (!inFlight && dependencies.secureStore.readSessionId() == null) continue
                    if (!dependencies.networkMonitor.current().online) continue
                    if (current.connected) continue

                    // Stranded: a failed connect, or a session id is still stored.
                    val holdsStrandedSlot = current.status == StatusKey.CONNECT_FAILED ||
                        dependencies.secureStore.readSessionId() != null
                    if (!holdsStrandedSlot) continue

                    // Retry at most once per cooldown window.
                    val now = timeSource()
                    // Because lastStrandedRetryAt starts at 0, the first retry passes at once with
                    // wall-clock time. After that, a retry at t=40_000 blocks further retries
                    // until t=70_000.
                    if (now - lastStrandedRetryAt < RECOVERY_COOLDOWN_MS) continue
                    // The time is stamped before the sync runs, so a failing sync still uses up
                    // the window.
                    lastStrandedRetryAt = now

                    AppLog.i(TAG, "network: retrying a stranded session on a usable link")
                    syncSessionState()
                }
            }
        }
        scope.launch {
            dependencies.networkMonitor.status.collect { link ->
                val previous = lastNetworkStatus
                // The time is stored before the baseline check, so the second emission has a
                // previous value to compare against.
                lastNetworkStatus = link
                // The first emission is only a baseline, not a transition.
                if (previous == null) return@collect

                val current = _state.value
                // The session ended while off the network: re-provision once the link is usable.
                if (current.status == StatusKey.SESSION_ENDED && link.usable) {
                    AppLog.i(TAG, "connectivity restored; re-provisioning after the server forgot the session")
                    syncSessionState()
                    // A SESSION_ENDED re-provision takes priority, and the drop/return checks are
                    // skipped for this emission.
                    return@collect
                }
                val dropped = previous.vpnInterfacePresent && !link.vpnInterfacePresent
                val returned = !previous.online && link.online
                // Both the interface loss and the return online must show up between the same two
                // emissions. If they arrive in separate emissions, this branch does not fire.
                if (returned && dropped && (current.connecting || current.connected)) {
                    // The tunnel interface is gone and the link is back: rebuild it.
                    adoptLostSession()
                } else if (returned && current.status == StatusKey.CONNECT_FAILED &&
                    dependencies.secureStore.readSessionId() != null
                ) {
                    // A failed connect still holding a session: retry once the link returns.
                    adoptLostSession()
                }
            }
        }
    }

    private fun resumeMonitoring(serverId: String) {
        // connectedServerId is set before the monitor starts, so the monitor and state agree on
        // the server.
        connectedServerId = serverId
        _state.update { it.copy(serverId = serverId) }
        startEgressMonitor(serverId, storedProtocolLabel(dependencies.secureStore.readSessionProtocol()))
    }

    // Dead when offline, or when the underlay probe reports the link dead.
    private suspend fun linkIsDead(): Boolean =
        !dependencies.networkMonitor.current().online ||
            withContext(dispatchers.io) { dependencies.underlayProbe.probe() } == LinkState.DEAD

    private companion object {
        private const val TAG = "AlriNorConnect"
        private val EXPECTED_CONNECT_REFUSALS = setOf(
            ErrorKey.DEVICE_LIMIT,
            ErrorKey.AD_REQUIRED,
            ErrorKey.SUBSCRIPTION_EXPIRED,
            ErrorKey.SERVER_LOCKED,
            ErrorKey.MAINTENANCE_BLOCKED
        )
        private const val PROTOCOL_AWG = "awg"
        private const val PROTOCOL_XRAY = "xray"
        private const val TIER_PREMIUM = 1
        /**
         * 21_600_000 ms is 6 hours.
         */
        private const val UPDATE_CHECK_THROTTLE_MS = 21_600_000L
        private const val WATCHDOG_POLLS = 8
        private const val WATCHDOG_POLL_MS = 1_000L
        private const val MAX_FALLBACK_NODES = 4
        private const val EGRESS_PROBE_ATTEMPTS = 5
        private const val EGRESS_PROBE_RETRY_MS = 1_500L
        private const val AUTO_REFRESH_MIN_INTERVAL_MS = 15_000L
        private const val NETWORK_SETTLE_MS = 2_000L
        private const val RECOVERY_COOLDOWN_MS = 30_000L
        private const val NETWORK_POLL_MS = 20_000L
        private const val LINK_USABLE_ATTEMPTS = 4
        private const val LINK_USABLE_RETRY_MS = 4_000L
        private const val EGRESS_MONITOR_INTERVAL_MS = 15_000L
        private const val EGRESS_MONITOR_FAIL_THRESHOLD = 2
        private const val SETTINGS_APPLY_DEBOUNCE_MS = 3_000L
        /**
         * 2_592_000_000 ms is 30 days.
         */
        private const val REFERRAL_BANNER_SNOOZE_MS = 2_592_000_000L
        private const val REFERRAL_BANNER_MAX_DISMISSALS = 3
    }
}
