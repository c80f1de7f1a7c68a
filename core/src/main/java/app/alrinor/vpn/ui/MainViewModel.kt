/*
 * Holds the main screen's state as one MutableStateFlow of UiState, plus a SharedFlow of one-shot
 * events that only an Activity can act on. A refresh round signs in, loads profile, servers, quota
 * and the active session in parallel, and publishes the results. Connect, restore, recovery and
 * re-establish all build a queue of server/protocol attempts that runAttempts drains; each attempt
 * registers a backend session, builds a tunnel config and starts the tunnel until egress is
 * verified. While connected, a countdown job and an egress-monitor job run in the view model's
 * scope. Link changes, transport deaths, reconnect signals and stalls feed into reestablish, which
 * passes the old session id on through reprovisionSessionId.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ServerAlternative
import app.alrinor.vpn.api.dto.XrayTransport
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.net.LinkState
import app.alrinor.vpn.net.NetworkStatus
import kotlinx.coroutines.CancellationException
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
import kotlinx.coroutines.ensureActive
import app.alrinor.vpn.split.DomainRuleError
import app.alrinor.vpn.split.DomainRuleParser
import app.alrinor.vpn.split.DomainRuleResult
import app.alrinor.vpn.split.DomainRules
import app.alrinor.vpn.support.ProblemReportOutcome
import app.alrinor.vpn.update.UpdateGateway
import java.io.IOException
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Dispatchers
import app.alrinor.vpn.auth.AccountSessionExpiredException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.util.Locale
import app.alrinor.vpn.split.SplitTunnelMode
import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.vpn.VpnReportCodes
import app.alrinor.vpn.update.InstallOutcome
import app.alrinor.vpn.update.MaintenanceInfo
import app.alrinor.vpn.update.UpdateStatus
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.vpn.ConnectResult
import app.alrinor.vpn.tunnel.XrayTransportChoice
import app.alrinor.vpn.tunnel.RussiaDomains
import app.alrinor.vpn.tunnel.SingBoxConfigBuilder
import app.alrinor.vpn.tunnel.DomainBypassRoutes
import app.alrinor.vpn.tunnel.LocalNetworkPlan
import app.alrinor.vpn.tunnel.LocalNetworkRoutes
import app.alrinor.vpn.tunnel.TunnelConfigBuilder
import app.alrinor.vpn.tunnel.XrayConfigBuilder
import java.util.UUID
import app.alrinor.vpn.tunnel.TunnelController
import kotlin.math.max
import java.time.OffsetDateTime
import java.time.ZoneOffset
import app.alrinor.vpn.api.dto.ReferralSummaryResponse
import app.alrinor.vpn.api.dto.ServerItem
import app.alrinor.vpn.vpn.ActiveSessionState
import kotlin.time.TimeSource

/**
 * The interval parameters are injectable. A value of zero or less for timerTickMillis,
 * egressMonitorIntervalMillis or networkPollIntervalMillis turns off the matching loop. timeSource
 * feeds the refresh throttle, the recovery and stranded-retry cooldowns and the disclosure
 * timestamp.
 */
class MainViewModel(
    internal val dependencies: MainDependencies,
    internal val dispatchers: MainDispatchers = MainDispatchers(),
    private val connectRetryDelayMillis: Long = 5_000,
    private val timerTickMillis: Long = 1_000,
    private val egressMonitorIntervalMillis: Long = EGRESS_MONITOR_INTERVAL_MS,
    private val networkPollIntervalMillis: Long = NETWORK_POLL_MS,
    private val timeSource: () -> Long = { System.currentTimeMillis() }
) {
    // Because of the SupervisorJob, a child coroutine that fails does not cancel its siblings or
    // the scope. Every launch here starts on dispatchers.main and moves blocking work to
    // dispatchers.io.
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.main)
    // The countdown started by startTimer. Every session-ending path cancels it, and each new
    // startTimer replaces it.
    private var timerJob: Job? = null
    // The alternatives from the last backend connect response. runAttempts and reestablish queue
    // extra servers from it, and connectWithFallback and recoverStaleTunnel empty it before they
    // start.
    private var lastSeenAlternatives: List<ServerAlternative> = emptyList()
    // The xray block from the last connect response. runAttempts expands it into per-transport
    // retries after an xray attempt fails.
    private var lastSeenXrayTransport: XrayTransport? = null

    // Sent as previousSessionId with every backend connect. connectWithFallback sets it to null
    // for a fresh connect, recovery and re-establish set it to the live session, and each
    // successful backend reply overwrites it with the new session id.
    internal var reprovisionSessionId: String? = null
    // The server the live session runs on, as the backend reported it. It falls back to the
    // requested id when the response names none.
    internal var connectedServerId: String? = null
    // Only read as a fallback for the sticky server selection in refreshRound.
    private var storedServerId: String? = null
    // The protocol label, "awg" or "xray", recorded by startEgressMonitor. The reconnect and stall
    // paths reuse it and fall back to "awg" when it is null.
    internal var connectedProtocol: String? = null

    // The periodic egress check started by startEgressMonitor. Connects, disconnects and
    // recoveries cancel it first, so that it cannot report a stall in the middle of their work.
    internal var egressMonitorJob: Job? = null
    // Guards refresh and onSignedIn against running two rounds at once. onNetworkAvailable also
    // skips session reconciliation while it is true.
    private var refreshInFlight = false
    // Keeps settleSession single-flight. A second caller returns at once instead of waiting.
    private var sessionSettleInFlight = false
    // Stays null until the first automatic refresh, so that one is never throttled.
    private var lastAutoRefreshAt: Long? = null
    // Time of the last stranded-session retry, so a flapping link can't fire SyncSession in a tight loop.
    private var lastStrandedRetryAt = 0L
    // Together with lastRecoveryAt, limits egress recovery to one attempt per network handle
    // inside RECOVERY_COOLDOWN_MS.
    private var lastRecoveryHandle: Long? = null
    private var lastRecoveryAt = 0L
    // The previous link status, which lets the status collector tell a transition from the first
    // emission.
    private var lastNetworkStatus: NetworkStatus? = null
    // The banner fields mirror the stored preferences so that isReferralBannerVisible can be
    // computed synchronously.
    private var referralBannerDismissedAt = 0L
    private var referralBannerDismissCount = 0
    // Zero means the VPN disclosure was never accepted, which makes requestConnect show the
    // disclosure instead of asking for tunnel permission.
    private var vpnDisclosureAcceptedAt = 0L

    // Set after a successful ensureAuthenticated. It is used once to initialize the rewarded ads.
    private var adUserId: String? = null
    private var adsInitialized = false
    // Internal, so module code that is handed this view model can reach it. Updates go through
    // update or compareAndSet so that concurrent writers do not lose fields.
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    // A MutableSharedFlow with default settings has no replay and no buffer. An event emitted
    // while nothing collects is dropped, and emit suspends until every collector has taken it.
    private val _events = MutableSharedFlow<Event>()
    val events: SharedFlow<Event> = _events

    // The preference collectors are launched before the first refresh. That refresh reads
    // selectedServerId and autoConnectEnabled from the state these collectors fill.
    init {
        observePreferences()
        observeReconnectSignals()
        observeTransportDeath()
        observeNetwork()
        refresh()
    }

    // An Xray tunnel that stops without being asked to is treated as a transport death.
    private fun observeTransportDeath() {
        // The callback always passes the label "xray", so onTransportDied re-establishes from the
        // xray side.
        dependencies.xrayTunnelController.setOnUnexpectedStop { onTransportDied("xray") }
    }

    private fun observeReconnectSignals() {
        // Every emission, whatever its value, triggers a full server-side session check.
        scope.launch {
            dependencies.reconnectSignals.collect { syncSessionState() }
        }
    }

    // Watch the underlay: a periodic poll retries a stranded session once the link is usable,
    // and link status changes are followed as they arrive.
    private fun observeNetwork() {
        // Each pass waits first, then runs a series of cheap early exits before anything reaches
        // the network.
        if (networkPollIntervalMillis > 0) {
            scope.launch {
                while (isActive) {
                    delay(networkPollIntervalMillis)
                    // A snapshot of the state. Later checks in this pass use it even if the state
                    // changes during the pass.
                    val current = _state.value
                    val inFlight = current.connected ||
                        current.status == StatusKey.CONNECT_FAILED ||
                        current.status == StatusKey.SESSION_ENDED
                    // Skips the pass when nothing suggests a session: not connected, not failed,
                    // not ended, and no stored session id.
                    if (!inFlight && dependencies.secureStore.readSessionId() == null) continue
                    // Offline passes never retry. The status collector below handles the link
                    // coming back.
                    if (!dependencies.networkMonitor.current().online) continue
                    // A connected session is not stranded, so it needs no retry from here.
                    if (current.connected) continue

                    // Stranded: a failed connect, or a session id is still stored.
                    val holdsStrandedSlot = current.status == StatusKey.CONNECT_FAILED ||
                        dependencies.secureStore.readSessionId() != null
                    if (!holdsStrandedSlot) continue

                    // Retry at most once per cooldown window.
                    val now = timeSource()
                    // For example, with the 30 s cooldown: a retry at t=0 blocks passes at 20 s;
                    // the pass at 40 s retries and restarts the window.
                    if (now - lastStrandedRetryAt < RECOVERY_COOLDOWN_MS) continue
                    lastStrandedRetryAt = now

                    AppLog.i(TAG, "network: retrying a stranded session on a usable link")
                    syncSessionState()
                }
            }
        }
        // Reacts to link transitions as they arrive, next to the fixed-rate poll above.
        scope.launch {
            dependencies.networkMonitor.status.collect { link ->
                val previous = lastNetworkStatus
                // Stored before the baseline check, so the first emission becomes the previous
                // value for the second one.
                lastNetworkStatus = link
                // The first emission is only a baseline, not a transition.
                if (previous == null) return@collect

                val current = _state.value
                // The session ended while off the network: re-provision once the link is usable.
                if (current.status == StatusKey.SESSION_ENDED && link.online && link.validated) {
                    AppLog.i(TAG, "connectivity restored; re-provisioning after the server forgot the session")
                    syncSessionState()
                    return@collect
                }
                // Only an offline-to-online change counts as returned. A change between two online
                // networks does not count.
                val returned = !previous.online && link.online
                // While connecting or connected, onNetworkAvailable checks egress and may
                // re-establish the session.
                if (returned && (current.connecting || current.connected)) {
                    // The link is back: check the live session and rebuild it if it carries nothing.
                    onNetworkAvailable(link)
                } else if (returned && current.status == StatusKey.CONNECT_FAILED &&
                    dependencies.secureStore.readSessionId() != null
                ) {
                    // A failed connect still holding a session: retry once the link returns.
                    onNetworkAvailable(link)
                }
            }
        }
    }

    // Restarts egress monitoring after a restored tunnel. It uses the protocol from the stored
    // session, because no connect response exists on this path.
    private fun resumeMonitoring(serverId: String) {
        connectedServerId = serverId
        _state.update { it.copy(selectedServerId = serverId) }
        startEgressMonitor(serverId, storedProtocolLabel(dependencies.secureStore.readSessionProtocol()))
    }

    // Dead when offline, or when the underlay probe reports the link dead.
    private suspend fun linkIsDead(): Boolean =
        !dependencies.networkMonitor.current().online ||
            withContext(dispatchers.io) { dependencies.underlayProbe.probe() } == LinkState.DEAD


    /**
     * Polls up to four times for a link that actually carries traffic,
     * waiting between attempts. Returns false as soon as the device goes
     * offline, or when the link still carries nothing after the last attempt.
     */
    private suspend fun awaitUsableLink(): Boolean {
        // With 4 attempts and 4 s between them, at most three waits (12 s) pass, plus the time the
        // probes take. No wait follows the last attempt.
        repeat(LINK_USABLE_ATTEMPTS) { attempt ->
            if (!dependencies.networkMonitor.current().online) {
                return false
            }

            // linkIsDead checks online again and runs the underlay probe on the IO dispatcher.
            if (!linkIsDead()) {
                return true
            }

            if (attempt < LINK_USABLE_ATTEMPTS - 1) {
                delay(LINK_USABLE_RETRY_MS)
            }
        }

        AppLog.w(TAG, "network: link is up but still carries nothing — leaving recovery for later")
        return false
    }

    /**
     * Reacts to a network coming up:
     *
     *  1. Refreshes the screen when it shows no servers or a network/refresh
     *     failure.
     *  2. With no session connected, reconciles a session that was
     *     interrupted.
     *  3. With a session connected, checks egress and re-establishes the
     *     session when the link carries nothing, at most once per link
     *     within the cooldown.
     */
    internal suspend fun onNetworkAvailable(status: NetworkStatus) {
        // The state is read once. Every later branch decides from this snapshot, even though the
        // refresh below may change the live state.
        val current = _state.value

        // An empty server list or a failed status means the screen never loaded properly on the
        // old link.
        val screenNeedsIt =
            current.servers.isEmpty() ||
                current.status == StatusKey.NETWORK_UNAVAILABLE ||
                current.status == StatusKey.NETWORK_RESTRICTED ||
                current.status == StatusKey.REFRESH_FAILED

        // refresh(auto = true) still honours the 15 s throttle and the in-flight guard, so this
        // may do nothing.
        if (screenNeedsIt) {
            AppLog.i(TAG, "network: link up (${status.transport}) — refreshing the screen")
            refresh(auto = true)
        }

        // Without a connected session, only reconciliation is possible, and the egress recovery
        // below is skipped.
        if (!current.connected) {
            // A failed or ended session, a network failure, or a stored
            // session id all count as an interrupted session.
            val interruptedSession =
                current.status == StatusKey.CONNECT_FAILED ||
                    current.status == StatusKey.SESSION_ENDED ||
                    current.status == StatusKey.NETWORK_UNAVAILABLE ||
                    current.status == StatusKey.NETWORK_RESTRICTED ||
                    dependencies.secureStore.readSessionId() != null

            // A refresh already running will settle any active session itself, so this is skipped
            // while one runs.
            if (interruptedSession && !refreshInFlight) {
                AppLog.i(TAG, "network: link up after an interrupted session — reconciling")
                syncSessionState()
            }

            return
        }

        // Connected but with no recorded server: recovery would not know where to reconnect, so
        // nothing happens.
        val serverId = connectedServerId ?: run {
            AppLog.i(TAG, "network: link up (${status.transport}) while connected, but no node recorded")

            return
        }

        // One attempt per link: a different handle always proceeds, the same
        // handle only once the cooldown has passed.
        val now = timeSource()
        // Read once so the duplicate check and the later write refer to the same value.
        val lastHandle = lastRecoveryHandle
        // A null last handle never counts as a duplicate, so the first recovery always proceeds.
        val isDuplicate = lastHandle != null && lastHandle == status.handle
        // For example, recovery at t=0 on handle 7: handle 7 again at 20 s is skipped; at 35 s, or
        // handle 8 at any time, proceeds.
        val withinCooldown = now - lastRecoveryAt < RECOVERY_COOLDOWN_MS

        if (isDuplicate && withinCooldown) {
            AppLog.i(TAG, "network: link up (${status.transport}), recovery for this link is on cooldown")
            return
        }

        // The cheap check first; re-establishing is only needed when egress is gone.
        AppLog.i(TAG, "network: link up (${status.transport}) with a live session — checking egress")

        // The probe runs on the IO dispatcher because it does network I/O.
        val egressAlive = withContext(dispatchers.io) {
            dependencies.egressProbe.hasEgress()
        }

        if (egressAlive) {
            AppLog.i(TAG, "network: link up and egress still fine — nothing to recover")

            return
        }

        // Wait for the link to carry traffic; if it never does, leave the
        // cooldown untouched so the next callback may try again.
        if (!awaitUsableLink()) {
            // Neither the handle nor the time is recorded here, so a later callback for the same
            // link can still retry.
            return
        }

        // The recovery time is the moment this check started, not the end of the wait for a usable
        // link.
        lastRecoveryHandle = status.handle
        lastRecoveryAt = now

        AppLog.w(TAG, "network: link up but egress dead — re-establishing on $serverId")

        // Stops the monitor so it cannot start a second stall recovery while this one runs.
        egressMonitorJob?.cancel()

        // Reconnect on the protocol the session was running.
        onMidSessionStall(serverId, connectedProtocol ?: "awg")
    }

    /**
     * Maps an error to an error key; an offline or unvalidated network takes
     * precedence over the error itself.
     */
    private fun networkErrorKey(error: Throwable): ErrorKey {
        // Examples: offline gives NETWORK_UNAVAILABLE for any error. Online but unvalidated gives
        // NETWORK_RESTRICTED. Validated with an IOException gives NETWORK_RESTRICTED. Validated
        // with "device_limit_reached" gives DEVICE_LIMIT.
        val status = dependencies.networkMonitor.current()
        return when {
            !status.online -> ErrorKey.NETWORK_UNAVAILABLE
            !status.validated -> ErrorKey.NETWORK_RESTRICTED
            error is IOException -> ErrorKey.NETWORK_RESTRICTED
            else -> error.toErrorKey()
        }
    }

    /**
     * Status key for a failure, based on the current network: a network
     * problem when offline or unvalidated, otherwise a refresh failure.
     */
    private fun networkStatusKey(): StatusKey {
        // Same precedence as networkErrorKey, but it never looks at the error.
        val status = dependencies.networkMonitor.current()
        return when {
            !status.online -> StatusKey.NETWORK_UNAVAILABLE
            !status.validated -> StatusKey.NETWORK_RESTRICTED
            else -> StatusKey.REFRESH_FAILED
        }
    }

    // Each preference gets its own coroutine that lives as long as the scope. Their first
    // emissions seed the state.
    private fun observePreferences() {
        scope.launch {
            // Only mirrors the value into the state. Rebuilding the live session is done by
            // selectRoutingMode.
            dependencies.preferences.routingMode.collect { mode ->
                _state.update {
                    it.copy(
                        routingMode = mode,
                    )
                }
            }
        }
        scope.launch {
            dependencies.preferences.splitMode.collect { mode ->
                _state.update { it.copy(splitMode = mode) }
            }
        }
        scope.launch {
            dependencies.preferences.splitPackages.collect { packages ->
                _state.update { it.copy(splitPackages = packages) }
            }
        }
        // Either banner preference changing recomputes visibility from both mirrored fields.
        scope.launch {
            dependencies.preferences.referralBannerDismissedAt.collect { at ->
                referralBannerDismissedAt = at
                _state.update { it.copy(referralBannerVisible = isReferralBannerVisible()) }
            }
        }
        scope.launch {
            dependencies.preferences.referralBannerDismissCount.collect { count ->
                referralBannerDismissCount = count
                _state.update { it.copy(referralBannerVisible = isReferralBannerVisible()) }
            }
        }
        // Kept only in memory for requestConnect; no state field shows it.
        scope.launch {
            dependencies.preferences.vpnDisclosureAcceptedAt.collect { at ->
                vpnDisclosureAcceptedAt = at
            }
        }
        // Each emission overwrites the selection, including the sticky choice refreshRound made.
        scope.launch {
            dependencies.preferences.selectedServerId.collect { id ->
                _state.update { it.copy(selectedServerId = id) }
            }
        }
        val prefs = dependencies.preferences
        scope.launch { prefs.favoriteServerIds.collect { ids -> _state.update { it.copy(favoriteServerIds = ids) } } }
        scope.launch { prefs.recentServerIds.collect { ids -> _state.update { it.copy(recentServerIds = ids) } } }
        scope.launch { prefs.bypassDomains.collect { d -> _state.update { it.copy(bypassDomains = d.toList()) } } }
        scope.launch { prefs.autoConnectEnabled.collect { on -> _state.update { it.copy(autoConnectEnabled = on) } } }
        // Every emission, the first one included, is passed to both tunnel controllers as well as
        // to the state.
        scope.launch {
            prefs.localNetworkAccessEnabled.collect { on ->
                _state.update { it.copy(localNetworkAccessEnabled = on) }
                // The saved choice reaches the engines from the start, not only once it is switched.
                dependencies.awgTunnelController.setLocalNetworkAccess(on)
                dependencies.xrayTunnelController.setLocalNetworkAccess(on)
            }
        }
        scope.launch { prefs.themeMode.collect { mode -> _state.update { it.copy(themeMode = mode) } } }
        scope.launch { prefs.claimedReferralCode.collect { code -> _state.update { it.copy(claimedPromoCode = code) } } }
    }

    // The guards run synchronously on the caller's thread. Only the round itself runs in a
    // coroutine.
    fun refresh(auto: Boolean = false) {
        val now = timeSource()
        // The in-flight return comes before the throttle bookkeeping, so an auto refresh skipped
        // here does not use up the 15 s window.
        if (refreshInFlight) return
        // For example, last auto refresh at 10,000 ms: at 20,000 it is skipped (10,000 < 15,000);
        // at 26,000 it runs and records 26,000. Manual refreshes ignore the window and do not move
        // it.
        if (auto) {
            // Automatic refreshes are skipped within 15 seconds of the previous one.
            lastAutoRefreshAt?.let { last ->
                if (now - last < AUTO_REFRESH_MIN_INTERVAL_MS) return
            }
            lastAutoRefreshAt = now
        }
        // Set before the launch, so a second synchronous call is rejected at once. The finally
        // clears it even on failure or cancellation.
        refreshInFlight = true
        // The update check is launched on its own and does not hold up the refresh round.
        checkForUpdate()
        scope.launch {
            // Clears any earlier error, so the screen shows loading instead of a stale failure.
            _state.update {
                it.copy(
                    loading = true,
                    status = StatusKey.LOADING,
                    error = null,
                    refreshing = true,
                )
            }
            try {
                // A failure inside the round ends up in the state, not as a thrown exception,
                // apart from cancellation.
                refreshRound()
            } finally {
                // The refreshing flag is cleared here because refreshRound has early returns that
                // never touch it.
                refreshInFlight = false
                _state.update { it.copy(refreshing = false) }
            }
        }
    }

    // Loads the user, profile, servers, quota and active session in parallel
    // and then publishes the result to the UI state.
    private suspend fun refreshRound() = coroutineScope {
        // Sign-in comes first. Without a user id, none of the parallel loads below are started.
        val userId = runCatching { withContext(dispatchers.io) { dependencies.authRepository.ensureAuthenticated() } }
            .getOrElse { error ->
                val expired = error is AccountSessionExpiredException || dependencies.authRepository.accountSessionExpired()
                // An expired account forces sign-in and clears the premium flag, the login flag
                // and the email. Any other failure only sets network-dependent status and error
                // keys.
                _state.update {
                    it.copy(
                        loading = false,
                        status = if (expired) StatusKey.REFRESH_FAILED else networkStatusKey(),
                        error = if (expired) ErrorKey.SESSION_EXPIRED else networkErrorKey(error),
                        isPremium = if (expired) false else it.isPremium,
                        isLoggedIn = if (expired) false else it.isLoggedIn,
                        signInRequired = if (expired) true else it.signInRequired,
                        email = if (expired) null else it.email,
                    )
                }
                return@coroutineScope
            }
        // Kept for initializeAdsOnce, which needs the user id before the first rewarded ad.
        adUserId = userId
        // Only a successful sign-in clears the sign-in requirement.
        if (_state.value.signInRequired) {
            _state.update { it.copy(signInRequired = false) }
        }
        // Awaited in sequence before the parallel loads. Its failures are swallowed inside
        // registerPushToken.
        registerPushToken()
        // Launched on the outer scope so refreshRound does not wait for the report;
        // coroutineScope waits for its own children.
        scope.launch { refreshRoundDeviceReport() }

        // The four loads run as children of this coroutineScope on the IO dispatcher. Each returns
        // a Result, which is read below.
        val profileDeferred = async(dispatchers.io) { refreshRoundProfile() }
        val serversDeferred = async(dispatchers.io) { refreshRoundServers() }
        val quotaDeferred = async(dispatchers.io) { refreshRoundQuota() }
        val activeDeferred = async(dispatchers.io) { refreshRoundActiveSession() }

        // The server list is required. If it fails, the other loads are cancelled and the round
        // ends with the same expiry-aware failure state as a failed sign-in.
        val servers = serversDeferred.await()
            .getOrElse { error ->
                profileDeferred.cancel()
                quotaDeferred.cancel()
                activeDeferred.cancel()
                val expired = dependencies.authRepository.accountSessionExpired()
                _state.update {
                    it.copy(
                        loading = false,
                        status = if (expired) StatusKey.REFRESH_FAILED else networkStatusKey(),
                        error = if (expired) ErrorKey.SESSION_EXPIRED else networkErrorKey(error),
                        isPremium = if (expired) false else it.isPremium,
                        isLoggedIn = if (expired) false else it.isLoggedIn,
                        signInRequired = if (expired) true else it.signInRequired,
                        email = if (expired) null else it.email,
                    )
                }
                return@coroutineScope
            }
        // Servers are published before the other results are awaited, so the list appears while
        // profile, quota and session are still loading.
        _state.update { current ->
            val withAuto = servers.withAutoOption()
            // For example, selected "de-1" still listed keeps "de-1". If "de-1" was dropped, or
            // nothing was selected or stored, the selection becomes "auto", the Auto row
            // withAutoOption adds.
            val stickySelectedId = (current.selectedServerId ?: storedServerId)
                ?.takeIf { id -> withAuto.any { it.id == id } }
                ?: "auto"
            current.copy(
                loading = false,
                status = StatusKey.READY,
                servers = withAuto,
                selectedServerId = stickySelectedId,
            )
        }

        val profile = profileDeferred.await().getOrNull()
        val quota = quotaDeferred.await().getOrNull()
        val activeResult = activeDeferred.await()
        // A failed session fetch differs from "no session": on failure, connected, session id,
        // remaining time and status keep their previous values.
        val activeFetchOk = activeResult.isSuccess
        val state = activeResult.getOrNull()
        val active = state?.session
        // A compare-and-set loop. If another writer changed the state between the read and the
        // write, the copy is rebuilt from the newer state so that writer's fields survive.
        while (true) {
            val previous = _state.value
            val next = previous.copy(
                isPremium = if (profile == null && quota == null) previous.isPremium else profile?.isPremium == true || quota?.tier == 1,
                isLoggedIn = if (profile != null) dependencies.authRepository.isLoggedIn() else previous.isLoggedIn,
                email = if (profile != null) profile.email else previous.email,
                connected = if (activeFetchOk) active != null else previous.connected,
                activeSessionId = if (activeFetchOk) active?.sessionId else previous.activeSessionId,
                secondsRemaining = if (activeFetchOk) active?.secondsRemaining ?: quota?.activeSession?.secondsRemaining else previous.secondsRemaining,
                status = when {
                    // Status is rewritten only when the session fetch worked. Otherwise whatever
                    // status another path set stays.
                    !activeFetchOk -> previous.status
                    active != null -> StatusKey.CONNECTED
                    else -> StatusKey.READY
                },
                deviceUsage = state.toDeviceUsage() ?: previous.deviceUsage,
            )
            // Succeeds only if nothing replaced the state since it was read. Otherwise the loop
            // runs again.
            if (_state.compareAndSet(previous, next)) break
        }
        // Uses the premium flag just published, so the subscription card matches the tier this
        // round found.
        loadSubscription(_state.value.isPremium)
        // A live session is settled, meaning restored, recovered or cleared, only when its fetch
        // actually succeeded.
        if (activeFetchOk && active != null) settleSession(active.sessionId, serverId = active.serverId)
        // Auto-connect is decided once, on the first round that knows the servers and the premium flag.
        val loaded = _state.value
        // autoConnectAttempted is read before it is set, so only the first round that gets here
        // can auto-connect. Every later round passes true.
        val autoConnect = SettingsPresentation.shouldAutoConnect(
            loaded.autoConnectEnabled, loaded.isPremium, loaded.connected, loaded.selectedServerId != null, autoConnectAttempted,
        )
        autoConnectAttempted = true
        // Goes through requestConnect, so the disclosure still comes first if it was never
        // accepted.
        if (autoConnect) requestConnect()
    }

    // Re-reads the tier from the backend unless entitlementSyncSkipReason finds a subscription
    // that is still running.
    fun syncEntitlement() {
        entitlementSyncSkipReason()?.let { reason ->
            AppLog.i(TAG, "sync: tier re-read skipped ($reason)")
            return
        }
        scope.launch {
            // Profile and quota are fetched one after the other. Each helper gives null on
            // failure.
            val profile = withContext(dispatchers.io) { refreshProfileOrNull(this@MainViewModel) }
            val quota = withContext(dispatchers.io) { fetchQuotaOrNull(this@MainViewModel) }
            // With neither source available, the state is left alone, including the premium flag.
            if (profile == null && quota == null) {
                return@launch
            }
            // Either source can grant premium. For example, a failed profile fetch with quota tier
            // 1 still gives premium.
            val backendIsPremium = profile?.isPremium == true || quota?.tier == 1
            if (backendIsPremium != _state.value.isPremium) {
                AppLog.i(TAG, "sync: tier changed, premium=$backendIsPremium")
            }
            _state.update {
                it.copy(
                    isPremium = backendIsPremium,
                    isLoggedIn = if (profile != null) dependencies.authRepository.isLoggedIn() else it.isLoggedIn,
                    email = if (profile != null) profile.email else it.email
                )
            }
            // Reloads the subscription details for the tier just found.
            loadSubscription(backendIsPremium)
        }
    }
    // Null means "sync now". It returns a reason only for premium with a known subscription that
    // has no expiry or expires in the future.
    private fun entitlementSyncSkipReason(): String? {
        val state = _state.value
        // Non-premium users are always re-read, so an upgrade made elsewhere shows up.
        if (!state.isPremium) {
            return null
        }
        val subscription = state.subscription
        if (subscription == null) {
            return null
        }
        // A premium subscription with no expiry date is never re-read here.
        val expiresAt = subscription.expiresAt ?: return "premium with no expiry"
        // secondsUntil gives 0 for an expiry in the past or one it cannot parse, so both cases
        // lead to a sync.
        val secondsLeft = expiresAt.secondsUntil()
        return if (secondsLeft > 0) {
            "premium until $expiresAt"
        } else {
            null
        }
    }

    // Trial and identification flags come from the same response and are updated whatever the
    // tier.
    private suspend fun loadSubscription(isPremium: Boolean) {
        // Any failure gives a null response, which leaves the trial and identification flags
        // unchanged.
        val response = runCatching { withContext(dispatchers.io) { dependencies.billingRepository.subscription() } }.getOrNull()
        response?.let { r -> _state.update { it.copy(trialAvailable = r.trialAvailable, accountIdentified = r.accountIdentified) } }
        // Non-premium drops any subscription card still shown.
        if (!isPremium) {
            if (_state.value.subscription != null) {
                _state.update { it.copy(subscription = null) }
            }
            return
        }
        val details = response?.subscription
        // Premium without details keeps the card that was already shown, if any.
        if (details == null) {
            return
        }
        // Copies the backend's subscription fields one-to-one into the UI model.
        _state.update {
            it.copy(
                subscription = SubscriptionUiState(
                    planName = details.planName,
                    maxDevices = details.maxDevices,
                    expiresAt = details.expiresAt,
                    daysRemaining = details.daysRemaining,
                    planId = details.planId,
                    startedAt = details.startedAt,
                    planDevices = details.planDevices,
                    extraDeviceSlots = details.extraDeviceSlots,
                )
            )
        }
    }

    // reconciles the persisted session against the server and drives the restore /
    // teardown state machine.
    fun syncSessionState() {
        // Runs in the scope, so callers such as the reconnect signals and the network poll return
        // at once.
        scope.launch {
            // Any fetch failure leaves the state alone, so a flaky check never tears down a
            // working tunnel.
            val session = try {
                withContext(dispatchers.io) { fetchActiveSession() }
            } catch (_: Throwable) {
                AppLog.i("AlriNorConnect", "sync: session check failed, leaving state untouched")
                return@launch
            }
            // Publish device usage whenever the session state provides it.
            session.toDeviceUsage()?.let { usage ->
                _state.update { it.copy(deviceUsage = usage) }
            }
            // A null session state and a state with no session both count as no active session.
            val active = session?.session
            // The server still has the session: the UI is marked connected before settleSession
            // checks the tunnel itself.
            if (active != null) {
                val sessionId = active.sessionId
                _state.update {
                    it.copy(
                        status = StatusKey.CONNECTED,
                        connected = true,
                        activeSessionId = sessionId,
                        secondsRemaining = active.secondsRemaining ?: it.secondsRemaining
                    )
                }
                // Settling may still restore, recover or drop the session, depending on the
                // tunnel.
                settleSession(sessionId, active.serverId)
                return@launch
            }
            if (_state.value.connected) {
                AppLog.i("AlriNorConnect", "sync: no active session on the server")
            }
            // Acts only if a tunnel was up or the UI showed connected.
            reconcileDisappearedSession()
        }
    }

    // restores the tunnel for a live session; only one settle runs at a time.
    private suspend fun settleSession(sessionId: String, serverId: String) {
        // A second settle, for example from a sync during a refresh round, is dropped, not queued.
        if (sessionSettleInFlight) return
        sessionSettleInFlight = true
        try {
            // Arms the expiry and starts the countdown before the restore, which can take many
            // seconds of polling.
            startTimer()
            // RESTORED resumes monitoring. NO_EGRESS tries a recovery first. NO_TUNNEL clears the
            // session at once.
            when (restoreTunnelIfNeeded()) {
                RestoreOutcome.RESTORED -> resumeMonitoring(serverId)
                // fall back to stale-session handling when recovery fails.
                RestoreOutcome.NO_EGRESS -> {
                    // recoverStaleTunnel returns false after every attempt has failed.
                    if (!recoverStaleTunnel(sessionId, serverId)) {
                        reconcileStaleSession()
                    }
                }
                RestoreOutcome.NO_TUNNEL -> reconcileStaleSession()
            }
        } finally {
            sessionSettleInFlight = false
        }
    }

    // refreshes device usage from the active session state.
    fun refreshDeviceUsage() {
        // A failed fetch becomes null, and toDeviceUsage of null is null, so the shown usage stays
        // unchanged.
        scope.launch {
            val session = try {
                withContext(dispatchers.io) { fetchActiveSession() }
            } catch (_: Throwable) {
                null
            }
            session.toDeviceUsage()?.let { usage ->
                _state.update { it.copy(deviceUsage = usage) }
            }
        }
    }

    // tears down a leftover tunnel once the server no longer reports a session.
    private suspend fun reconcileDisappearedSession() {
        // True if the UI showed connected or either controller still runs a tunnel.
        val hadTunnel = _state.value.connected ||
            dependencies.awgTunnelController.isActive() ||
            dependencies.xrayTunnelController.isActive()
        // Nothing was up, so there is nothing to clean up and the status is left alone.
        if (!hadTunnel) return
        timerJob?.cancel()
        egressMonitorJob?.cancel()
        // Tunnels stop before the stored session is cleared, so nothing holds a route for a
        // session that no longer exists.
        teardownTunnels()
        dependencies.secureStore.clearSession()
        disarmSessionExpiry()
        _state.update {
            it.copy(
                status = StatusKey.SESSION_ENDED,
                connected = false,
                activeSessionId = null,
                secondsRemaining = null
            )
        }
    }

    // Debounced live re-establish, so rapid VPN-setting edits (routing/split toggles) coalesce
    // into one apply.
    private var settingsApplyJob: Job? = null
    // Only changes the selection. Moving a live session is onLocationChanged's job.
    fun selectServer(serverId: String) {
        _state.update { it.copy(selectedServerId = serverId) }
        scope.launch(dispatchers.io) {
            dependencies.preferences.setSelectedServerId(serverId)
        }
    }

    // Returning when nothing changed avoids a live-session rebuild for nothing.
    fun selectRoutingMode(mode: RoutingMode) {
        if (_state.value.routingMode == mode) return
        _state.update { it.copy(routingMode = mode) }
        scope.launch(dispatchers.io) {
            dependencies.preferences.setRoutingMode(mode)
        }
        applySettingsToLiveSession()
    }

    fun setSplitMode(mode: SplitTunnelMode) {
        if (_state.value.splitMode == mode) return
        _state.update { it.copy(splitMode = mode) }
        scope.launch(dispatchers.io) {
            dependencies.preferences.setSplitMode(mode)
        }
        applySettingsToLiveSession()
    }

    // For example, {a, b} toggled with b gives {a}; toggled with c gives {a, b, c}.
    fun toggleSplitPackage(packageName: String) {
        val current = _state.value.splitPackages
        // The update is computed from the state before this call. The same value is then written
        // to the state and the preferences.
        val updated = if (packageName in current) current - packageName else current + packageName
        _state.update { it.copy(splitPackages = updated) }
        scope.launch(dispatchers.io) {
            dependencies.preferences.setSplitPackages(updated)
        }
        // The package list only affects routing while split tunnelling is on.
        if (_state.value.splitMode != SplitTunnelMode.OFF) {
            applySettingsToLiveSession()
        }
    }

    // Order matters. The pending flag is set first so a running rebuild sees the edit. A running
    // rebuild returns here. The debounce job is restarted. A disconnected session leaves the flag
    // set and starts nothing.
    private fun applySettingsToLiveSession() {
        // An edit made while a rebuild runs is picked up by that rebuild's next pass.
        settingsApplyPending = true
        // The running rebuild's next pass picks up the flag just set, so no second job is started.
        if (settingsApplyRunning) return
        // Cancelling the waiting job restarts the debounce, so edits made within 3 s of each other
        // lead to one apply.
        settingsApplyJob?.cancel()
        if (!_state.value.connected) return
        // Calls the suspend overload that takes the debounce delay in milliseconds.
        settingsApplyJob = scope.launch {
            applySettingsToLiveSession(SETTINGS_APPLY_DEBOUNCE_MS)
        }
    }

    // The loading flag is set before the listing starts, and cleared in the same update that
    // stores the list.
    fun loadInstalledApps() {
        scope.launch {
            _state.update { it.copy(installedAppsLoading = true) }
            // Any failure while listing apps leaves the picker empty.
            val apps = runCatching {
                withContext(dispatchers.io) {
                    dependencies.installedApps.launchableApps()
                }
            }.getOrDefault(emptyList())
            // Both fields are written together, so the picker never shows an old list once loading
            // has ended.
            _state.update { it.copy(installedApps = apps, installedAppsLoading = false) }
        }
    }

    // The disclosure must be accepted before tunnel permission is asked for.
    fun requestConnect() {
        if (vpnDisclosureAcceptedAt == 0L) {
            _state.update { it.copy(vpnDisclosureVisible = true) }
            return
        }
        // Emitted in a coroutine because emit suspends until collectors take the event.
        scope.launch { _events.emit(Event.RequestTunnelPermission) }
    }

    // Checks run in order: a selected server, no blocking maintenance, premium or a free tier, and
    // an online device. Each failing check ends the call without launching a connect.
    fun connectSelected() {
        val serverId = _state.value.selectedServerId ?: return
        val maintenance = _state.value.maintenance
        // Blocking maintenance sets status READY with a maintenance error, not a connect failure.
        if (maintenance?.blocking == true) {
            _state.update { it.copy(error = ErrorKey.MAINTENANCE_BLOCKED, status = StatusKey.READY) }
            return
        }
        // Without a free tier, a non-premium user is sent to the premium checkout instead.
        if (!_state.value.isPremium && !dependencies.freeTierEnabled) {
            openPremium()
            return
        }
        // Offline is found here, before any ad is shown or any session is requested.
        if (!dependencies.networkMonitor.current().online) {
            _state.update {
                it.copy(
                    loading = false,
                    status = StatusKey.NETWORK_UNAVAILABLE,
                    error = ErrorKey.NETWORK_UNAVAILABLE,
                )
            }
            return
        }
        // The old session's monitor must not report a stall while the new connect runs.
        egressMonitorJob?.cancel()
        // Kept so cancelConnect can cancel this exact job.
        connectJob = scope.launch {
            _state.update {
                it.copy(
                    loading = true,
                    status = StatusKey.CONNECTING,
                    connecting = true,
                    error = null,
                )
            }
            // runCatching also catches CancellationException, which is why the failure branch
            // checks for it first.
            runCatching {
                // Free users must watch a rewarded ad, and the reward must be confirmed, before connecting.
                if (!_state.value.isPremium && dependencies.freeConnectRequiresAd) {
                    _state.update { it.copy(status = StatusKey.AD_OPENING) }
                    // With no user id, because sign-in never worked, the initialization is skipped
                    // and the ad is shown anyway.
                    adUserId?.let { initializeAdsOnce(it) }
                    // A false result means the ad was not watched to the end, which maps to
                    // AD_NOT_COMPLETED.
                    val shown = dependencies.rewardedAds.showRewardedAd()
                    if (!shown) throw IllegalStateException("ad_not_completed")
                    _state.update { it.copy(status = StatusKey.AD_CONFIRMING) }
                    // The reward is confirmed on the IO dispatcher. A false result maps to
                    // AD_REWARD_FAILED.
                    val verified = withContext(dispatchers.io) {
                        grantConnectReward(this@MainViewModel)
                    }
                    if (!verified) throw IllegalStateException("ad_reward_failed")
                }
                _state.update { it.copy(status = StatusKey.CONNECTING) }
                // An unknown server id falls back to the AWG protocol code.
                val server = _state.value.servers.find { it.id == serverId }
                val preferredProtocol = VpnReportCodes.protocolLabel(server?.preferredProtocol ?: VpnReportCodes.PROTOCOL_AWG)
                val isPremium = _state.value.isPremium
                AppLog.i("AlriNorConnect", "connect: reward ok, preferred=$preferredProtocol premium=$isPremium")
                // Returns only once a tunnel is up with verified egress, or throws the last
                // failure of the fallback chain.
                val connected = connectWithFallback(serverId, preferredProtocol)
                AppLog.i("AlriNorConnect", "connect: session=${connected.response.sessionId} proto=${connected.response.protocol} up + egress-verified")
                // The session is stored only after egress was verified, so a restore never brings
                // back a tunnel that was never checked.
                dependencies.secureStore.saveSession(
                    connected.response.sessionId,
                    connected.response.protocol.toString(),
                    connected.awgPrivateKey,
                    connected.response.sessionExpiresAt,
                )
                // The config text is stored so restoreTunnelIfNeeded can start the tunnel again
                // without asking the backend.
                dependencies.secureStore.saveTunnelConfig(connected.configText)
                _state.update {
                    it.copy(
                        loading = false,
                        status = StatusKey.CONNECTED,
                        activeSessionId = connected.response.sessionId,
                        secondsRemaining = connected.response.sessionExpiresAt?.secondsUntil(),
                        connecting = false,
                        connected = true,
                    )
                }
                // The kill switch is armed only after the state shows a verified connected
                // session.
                dependencies.killSwitch.armForVerifiedSession()
                // The requested id is recorded as recent, even when the session ended up on a
                // fallback server.
                dependencies.preferences.setRecentServerIds(LocationsPresentation.recordRecent(_state.value.recentServerIds, serverId))
                startTimer()
                // Monitors the server the backend actually used, which can differ from the
                // requested one after fallback.
                startEgressMonitor(connectedServerId ?: serverId, VpnReportCodes.protocolLabel(connected.response.protocol))
            }.onFailure { error ->
                // A connect stopped by cancelConnect is no failure: it ends disconnected.
                if (error is CancellationException) {
                    _state.update { it.copy(loading = false, status = StatusKey.DISCONNECTED, connecting = false, error = null) }
                    return@onFailure
                }
                // The key comes from the exception message, so the strings thrown by the connect
                // chain decide what the user sees.
                val errorKey = error.toErrorKey()
                // Expected refusals are logged at info level; anything else is logged as an error
                // with its stack trace.
                if (errorKey in EXPECTED_CONNECT_REFUSALS) {
                    AppLog.i("AlriNorConnect", "connect refused: ${error.message}")
                } else {
                    AppLog.e("AlriNorConnect", "connect failed at some step", error)
                }
                _state.update {
                    it.copy(
                        loading = false,
                        status = StatusKey.CONNECT_FAILED,
                        connecting = false,
                        error = errorKey,
                    )
                }
                // The kill switch is released because no verified session exists to protect.
                dependencies.killSwitch.releaseAfterFailedConnect()
            }
        }
    }

    // The flag is set before the suspend call, so a second caller arriving during initialization
    // does not initialize again.
    private suspend fun initializeAdsOnce(userId: String) {
        if (adsInitialized) return
        adsInitialized = true
        dependencies.rewardedAds.initialize(userId)
    }

    // The running connect, so that cancelConnect can stop it.
    private var connectJob: Job? = null

    /**
     * Records the disclosure acceptance, persists it in the background and
     * goes straight on to the connect request.
     */
    fun acceptVpnDisclosure() {
        val now = timeSource()
        // Set in memory first, so requestConnect at the end sees it without waiting for the write.
        vpnDisclosureAcceptedAt = now
        _state.update { it.copy(vpnDisclosureVisible = false) }
        scope.launch {
            withContext(dispatchers.io) {
                dependencies.preferences.setVpnDisclosureAcceptedAt(now)
            }
        }
        requestConnect()
    }

    fun dismissVpnDisclosure() {
        _state.update { it.copy(vpnDisclosureVisible = false) }
    }
    // The session id comes from the state, then from the store. With neither, the call does
    // nothing.
    fun disconnect() {
        val sessionId = _state.value.activeSessionId
            ?: dependencies.secureStore.readSessionId() ?: return
        // Cancelled at once, before the coroutine starts, so no stall recovery can race with the
        // teardown.
        egressMonitorJob?.cancel()
        scope.launch {
            _state.update {
                it.copy(
                    loading = true,
                    status = StatusKey.DISCONNECTING,
                    error = null,
                )
            }
            AppLog.i("AlriNorConnect", "disconnect: start")
            // The local tunnel is stopped before the backend is told, so traffic stops even if the
            // backend call fails.
            withContext(dispatchers.io) {
                disconnectStopResult()
            }
            // Best-effort cleanup: a failure is only logged, the session is
            // still dropped below.
            val backendCleanup = withContext(dispatchers.io) {
                // The backend call is wrapped so its failure cannot skip the local cleanup that
                // follows.
                runCatching { disconnectBackend(sessionId) }
            }
            backendCleanup.onFailure {
                AppLog.w(
                    "AlriNorConnect",
                    "disconnect: backend cleanup failed (best-effort; reaper will collect)",
                    it,
                )
            }
            // Local cleanup runs in this order: stored session, kill switch, countdown, expiry
            // alarm, then the state.
            dependencies.secureStore.clearSession()
            dependencies.killSwitch.releaseIfArmed()
            timerJob?.cancel()
            AppLog.i("AlriNorConnect", "disconnect: done")
            disarmSessionExpiry()
            _state.update {
                it.copy(
                    loading = false,
                    status = StatusKey.DISCONNECTED,
                    error = null,
                    connecting = false,
                    connected = false,
                    activeSessionId = null,
                    secondsRemaining = null,
                )
            }
        }
    }

    // Runs after a sign-in. The previous account's session is closed if one existed, then a full
    // round runs for the new account.
    fun onSignedIn() {
        scope.launch {
            // Whatever is left of a previous session (a tunnel that was up,
            // a live connection or a stored session id) is torn down before
            // the incoming account's state is loaded.
            val tunnelWasUp = dependencies.signInSessionCloser.consumeTunnelWasUp()
            // True when nothing was up: no tunnel at sign-in, not connected and no active session.
            // In that case no teardown is needed.
            val signInTransition = !tunnelWasUp &&
                !_state.value.connected &&
                _state.value.activeSessionId == null
            if (!signInTransition) {
                egressMonitorJob?.cancel()
                timerJob?.cancel()
                withContext(dispatchers.io) {
                    // Both tunnels are stopped off the main thread before the stored session is
                    // cleared.
                    teardownTunnels()
                }
                dependencies.secureStore.clearSession()
                disarmSessionExpiry()
                _state.update {
                    it.copy(
                        status = StatusKey.DISCONNECTED,
                        error = null,
                        connected = false,
                        activeSessionId = null,
                        secondsRemaining = null,
                    )
                }
            }
            _state.update {
                it.copy(
                    loading = true,
                    status = StatusKey.LOADING,
                    refreshing = true,
                )
            }
            // Sets the flag directly, bypassing refresh()'s guards and throttle. This path does
            // not run an update check.
            refreshInFlight = true
            try {
                refreshRound()
            } finally {
                refreshInFlight = false
                _state.update { it.copy(refreshing = false) }
            }
            // Reconnects only when a session was torn down and the new account is premium.
            if (!signInTransition && _state.value.isPremium) {
                AppLog.i("AlriNorConnect", "signed in as premium with a tunnel up: reconnecting")
                // Calls connectSelected directly, so the disclosure and tunnel-permission request
                // are not repeated.
                connectSelected()
            }
        }
    }
    // Signs out and drops the local session, then runs a fresh round, which signs in again as
    // whatever account ensureAuthenticated gives.
    fun logout() {
        scope.launch {
            _state.update {
                it.copy(
                    loading = true,
                    status = StatusKey.LOGGING_OUT,
                    error = null,
                )
            }
            timerJob?.cancel()
            withContext(dispatchers.io) {
                // The backend sign-out runs on the IO dispatcher before any local state is
                // dropped.
                logoutSession()
            }
            // Released for sign-out whatever the state, since no session survives a logout.
            dependencies.killSwitch.releaseForSignOut()
            dependencies.secureStore.clearSession()
            disarmSessionExpiry()
            _state.update {
                it.copy(
                    isLoggedIn = false,
                    isPremium = false,
                    connected = false,
                    activeSessionId = null,
                    secondsRemaining = null,
                )
            }
            // A manual refresh, so no throttle applies, though it still gives way to a round
            // already in flight.
            refresh()
        }
    }

    /**
     * Deletes the account, then clears the stored session and refreshes the state.
     */
    fun deleteAccount() {
        scope.launch {
            _state.update { it.copy(loading = true, status = StatusKey.DELETING_ACCOUNT, statusArg = null, error = null) }
            // The stored session is cleared only after the deletion call returns. A failure keeps
            // it and shows the error.
            runCatching {
                timerJob?.cancel()
                withContext(dispatchers.io) { deleteAccountResult() }
                dependencies.secureStore.clearSession()
            }.onSuccess {
                disarmSessionExpiry()
                _state.update {
                    it.copy(
                        loading = false,
                        connected = false,
                        activeSessionId = null,
                        secondsRemaining = null
                    )
                }
                // The refresh after deletion loads whatever account state the backend gives next.
                refresh()
            }.onFailure { error ->
                _state.update { it.copy(loading = false, error = error.toErrorKey()) }
            }
        }
    }

    fun loadPremiumPlans() {
        scope.launch {
            _state.update { it.copy(premiumLoading = true, premiumError = null) }
            runCatching {
                withContext(dispatchers.io) { fetchPremiumPlans() }
            }.onSuccess { response ->
                val plans = response.plans
                // For example, a chosen plan still offered stays chosen. Otherwise the first plan
                // marked best is chosen, else the first plan, else none.
                _state.update { state ->
                    val preferred = state.selectedPlanId?.takeIf { selectedId -> plans.any { it.id == selectedId } }
                    // Used only when the earlier choice is missing or no longer offered.
                    val fallback = plans.firstOrNull { it.isBest } ?: plans.firstOrNull()
                    state.copy(
                        premiumPlans = plans,
                        paymentMethods = response.paymentMethods,
                        premiumLoading = false,
                        selectedPlanId = preferred ?: fallback?.id
                    )
                }
                // Claim the referral, then load the checkout quote and the referral summary.
                runCatching {
                    // Sequential because the quote request takes the claimed referral code. Any
                    // failure here is swallowed: plans stay shown, plansError stays null and
                    // earlier quotes are kept.
                    val claimed = withContext(dispatchers.io) { firstClaimedReferralCode() }
                    // The quote takes the claimed code, so it has to come after the claim lookup.
                    val quotes = withContext(dispatchers.io) { dependencies.billingRepository.quote(claimed) }
                    val stats = withContext(dispatchers.io) { dependencies.referralRepository.summary() }
                    // Both results are returned as a pair so they reach the state in one update.
                    quotes to stats
                }.onSuccess { (quotes, stats) ->
                    _state.update {
                        // Quotes are keyed by planId so each plan row can find its price. The
                        // credit balance comes from the referral summary.
                        it.copy(
                            planQuotes = quotes.plans.associateBy { p -> p.planId },
                            creditBalanceRub = stats.pendingCreditRub
                        )
                    }
                }
            }.onFailure { error ->
                _state.update {
                    // Only a failure to load the plans themselves shows a premium error.
                    it.copy(
                        premiumLoading = false,
                        premiumError = error.toErrorKey()
                    )
                }
            }
        }
    }

    fun loadReferral() {
        scope.launch {
            _state.update {
                // Keeps the earlier referral data on screen while reloading.
                val current = it.referral ?: ReferralUiState()
                it.copy(referral = current.copy(loading = true, error = null))
            }
            runCatching {
                withContext(dispatchers.io) {
                    dependencies.referralRepository.summary()
                }
            }.onSuccess { summary ->
                // A failed claim lookup still shows the summary, just without a claimed code.
                val claimedCode = runCatching {
                    withContext(dispatchers.io) {
                        firstClaimedReferralCode()
                    }
                }.getOrNull()
                // toUiState resets loading and error to their defaults, so this ends the loading
                // state.
                _state.update { it.copy(referral = summary.toUiState().copy(claimedCode = claimedCode)) }
            }.onFailure { error ->
                _state.update {
                    val current = it.referral ?: ReferralUiState()
                    // The old referral data stays; only loading ends and the error is set.
                    it.copy(referral = current.copy(loading = false, error = error.toErrorKey()))
                }
            }
        }
    }

    // On success the returned summary replaces the whole referral state, ending the issuing flag.
    fun issueReferralCode() {
        scope.launch {
            _state.update {
                val current = it.referral ?: ReferralUiState()
                it.copy(referral = current.copy(issuing = true, error = null))
            }
            runCatching {
                withContext(dispatchers.io) {
                    dependencies.referralRepository.issueCode()
                }
            }.onSuccess { summary ->
                _state.update { it.copy(referral = summary.toUiState()) }
            }.onFailure { error ->
                _state.update {
                    val current = it.referral ?: ReferralUiState()
                    it.copy(referral = current.copy(issuing = false, error = error.toErrorKey()))
                }
            }
        }
    }

    // For example, " ab12 " becomes "AB12". A blank input is stored as an empty string, not as
    // null.
    fun claimReferralCode(code: String) {
        val normalized = code.trim().uppercase()
        _state.update {
            val current = it.referral ?: ReferralUiState()
            it.copy(referral = current.copy(claimedCode = normalized))
        }
        scope.launch(dispatchers.io) {
            dependencies.preferences.setClaimedReferralCode(normalized)
        }
    }

    // Every dismissal adds one to the count. The third one hides the banner for good, as
    // isReferralBannerVisible checks.
    fun dismissReferralBanner() {
        val now = System.currentTimeMillis()
        val count = referralBannerDismissCount + 1
        referralBannerDismissedAt = now
        referralBannerDismissCount = count
        _state.update { it.copy(referralBannerVisible = false) }
        scope.launch(dispatchers.io) {
            dependencies.preferences.setReferralBannerDismissed(now, count)
        }
    }

    // Видимость реферального баннера: после 3 закрытий он больше не
    // показывается, иначе снова появляется через 30 дней после последнего
    // закрытия.
    private fun isReferralBannerVisible(): Boolean {
        // For example, a count of 3 hides it whatever the time. A count of 1 shows it again once
        // the snooze span has passed since dismissal.
        if (referralBannerDismissCount >= REFERRAL_BANNER_MAX_DISMISSALS) return false
        // Never dismissed, so it is shown.
        if (referralBannerDismissedAt == 0L) return true
        return (System.currentTimeMillis() - referralBannerDismissedAt) >= REFERRAL_BANNER_SNOOZE_MS
    }

    // Nothing is shared without a referral state or a share URL. A missing code is sent as an
    // empty string.
    fun shareReferral() {
        val s = _state.value.referral ?: return
        val shareUrl = s.shareUrl ?: return
        scope.launch {
            _events.emit(Event.ShareInvite(shareUrl, s.code.orEmpty(), s.referredDiscountRub))
        }
    }

    fun selectPlan(planId: String) {
        _state.update { it.copy(selectedPlanId = planId) }
    }

    // Opens the payment bot with the claimed code, if any. Errors surface through the general
    // error key, not premiumError.
    fun openPremium() {
        scope.launch {
            _state.update { it.copy(premiumLoading = true, error = null, status = StatusKey.OPENING_PREMIUM, statusArg = null) }
            runCatching {
                val claimed = withContext(dispatchers.io) { firstClaimedReferralCode() }
                // The link is created with the claimed code so the bot can apply it.
                val link = withContext(dispatchers.io) { createBotLink(claimed) }
                _events.emit(Event.OpenUrl(link.botUrl))
                // After the URL has been handed out, the status asks the user to come back once
                // payment is done.
                _state.update { it.copy(premiumLoading = false, status = StatusKey.RETURN_AFTER_PAYMENT, statusArg = null) }
            }.onFailure { error ->
                _state.update { it.copy(premiumLoading = false, error = error.toErrorKey()) }
            }
        }
    }

    // The package-level function with the same name is called by its full name. Inside the class,
    // the plain name would resolve to this member.
    fun checkForUpdate(force: Boolean = false) {
        scope.launch {
            app.alrinor.vpn.ui.checkForUpdate(this@MainViewModel, force)
        }
    }

    // For example, Russian locale with messageRu null gives messageEn. Any other locale with
    // messageEn null gives messageRu. Both null gives null.
    internal fun resolveLocaleMessage(m: MaintenanceInfo): String? {
        // The default locale is read on every call, so a language change takes effect on the next
        // message.
        val lang = Locale.getDefault().language
        return if (lang == "ru") m.messageRu ?: m.messageEn else m.messageEn ?: m.messageRu
    }

    fun startUpdate() {
        val update = _state.value.update ?: return
        when (val live = update.available) {
            is UpdateStatus.OpenExternal -> scope.launch { _events.emit(Event.OpenUrl(live.url)) }
            is UpdateStatus.SelfInstall -> scope.launch {
                // Resets progress, error and permission flags before a new install attempt.
                _state.update {
                    it.copy(update = it.update?.copy(installing = true, progress = 0f, error = null, needsInstallPermission = false))
                }
                // The install starts on the IO dispatcher. Its outcome is mapped onto the offer
                // below.
                val outcome = withContext(dispatchers.io) { startUpdateOutcome(this@MainViewModel, live) }
                _state.update {
                    // If the offer was dismissed during the install, the state is returned
                    // unchanged.
                    val u = it.update ?: return@update it
                    val updated = when (outcome) {
                        InstallOutcome.Started -> u.copy(installing = false)
                        InstallOutcome.NeedsInstallPermission -> u.copy(installing = false, needsInstallPermission = true)
                        is InstallOutcome.Failed -> u.copy(installing = false, error = ErrorKey.UPDATE_ERROR)
                    }
                    it.copy(update = updated)
                }
            }
        }
    }

    fun dismissUpdate() {
        val offer = _state.value.update ?: return
        // Forced updates cannot be dismissed; the offer stays.
        if (offer.available.forced) return
        val versionCode = offer.available.versionCode
        scope.launch(dispatchers.io) {
            // The skipped version code is stored, so later checks can leave this version out.
            dependencies.preferences.setSkippedUpdateVersionCode(versionCode)
        }
        _state.update { it.copy(update = null) }
    }

    fun openMaintenanceInfo() {
        val info = _state.value.maintenance?.infoUrl ?: return
        scope.launch { _events.emit(Event.OpenUrl(info)) }
    }

    /** Hides the server notice and remembers it, so the same notice is not shown again. */
    fun dismissNotice() {
        // Without a notice there is nothing to remember. The id is stored so the same notice is
        // not shown again.
        val notice = _state.value.notice ?: return
        scope.launch(dispatchers.io) { dependencies.preferences.setDismissedNoticeId(notice.id) }
        _state.update { it.copy(notice = null) }
    }

    fun openNoticeLink() {
        val link = _state.value.notice?.linkUrl ?: return
        scope.launch { _events.emit(Event.OpenUrl(link)) }
    }

    // Brings the stored tunnel back if it is not running, then checks egress on whichever
    // controller matches the stored protocol.
    private suspend fun restoreTunnelIfNeeded(): RestoreOutcome {
        // A stored protocol of "xray" or "1" picks the Xray controller; anything else picks AWG.
        val protocol = storedProtocolLabel(dependencies.secureStore.readSessionProtocol())
        val controller =
            if (protocol == "xray") {
                dependencies.xrayTunnelController
            } else {
                dependencies.awgTunnelController
            }
        // A tunnel that is already running skips the start and goes straight to the egress check.
        if (!controller.isActive()) {
            // With no stored config there is nothing to restart.
            val config = dependencies.secureStore.readTunnelConfig() ?: return RestoreOutcome.NO_TUNNEL
            // An AWG tunnel that still needs permission cannot be started here without the user,
            // so the session counts as having no tunnel.
            if (protocol == "awg" &&
                dependencies.awgTunnelController.needsPermission()
            ) {
                return RestoreOutcome.NO_TUNNEL
            }
            // Only Xray gets the per-app split here. AWG is started with the split off.
            val split = if (protocol == "xray") resolveSplit() else SplitTunnelConfig.OFF
            // Any start failure counts as NO_TUNNEL, so settleSession clears the session.
            val started = runCatching {
                withContext(dispatchers.io) { controller.start(config, split) }
            }.isSuccess
            if (!started) return RestoreOutcome.NO_TUNNEL
        }
        // A running tunnel without verified egress gives NO_EGRESS, which leads to a recovery
        // attempt.
        return if (awaitEgress(controller, protocol)) RestoreOutcome.RESTORED else RestoreOutcome.NO_EGRESS
    }

    // Returns true once a new tunnel is up with egress. Before that, one attempt on each protocol
    // is queued on the same server.
    private suspend fun recoverStaleTunnel(sessionId: String, serverId: String): Boolean {
        val deadProtocol = storedProtocolLabel(dependencies.secureStore.readSessionProtocol())
        // Try the other protocol first, then the one whose tunnel went stale.
        val order =
            ArrayDeque<Attempt>().apply {
                add(
                    Attempt(
                        serverId,
                        if (deadProtocol == "xray") {
                            "awg"
                        } else {
                            "xray"
                        },
                    ),
                )
                // For example, a stale "awg" session queues (server, xray) and then (server, awg).
                add(Attempt(serverId, deadProtocol))
            }

        AppLog.w(
            "AlriNorConnect",
            "restore: tunnel on $serverId/$deadProtocol has no egress; recovering (reuse session $sessionId)",
        )
        // The status shows fallback while the attempts run, and connecting lets onConnectToggle
        // cancel.
        _state.update { it.copy(status = StatusKey.PROTOCOL_FALLBACK, connecting = true) }
        // Cleared so that alternatives come only from responses received during this recovery.
        lastSeenAlternatives = emptyList()
        // The stale session id goes along with the first attempt so the backend can take it over.
        reprovisionSessionId = sessionId
        // The original server is seeded as visited, so alternatives cannot queue it again.
        return runCatching { runAttempts(order, mutableSetOf(serverId)) }
            .onSuccess { connected ->
                dependencies.secureStore.saveSession(
                    connected.response.sessionId,
                    connected.response.protocol.toString(),
                    connected.awgPrivateKey,
                    connected.response.sessionExpiresAt,
                )
                // Stored together with the session so a later restore uses the recovered config.
                dependencies.secureStore.saveTunnelConfig(connected.configText)
                _state.update {
                    it.copy(
                        status = StatusKey.CONNECTED,
                        activeSessionId = connected.response.sessionId,
                        secondsRemaining = connected.response.sessionExpiresAt?.secondsUntil(),
                        connecting = false,
                        connected = true,
                    )
                }
                // Restarts the countdown and the expiry alarm for the new session's remaining
                // time.
                startTimer()
                startEgressMonitor(
                    connectedServerId ?: serverId,
                    VpnReportCodes.protocolLabel(connected.response.protocol),
                )
            }
            .onFailure { error ->
                AppLog.e("AlriNorConnect", "restore recovery failed", error)
                // On failure the status stays PROTOCOL_FALLBACK; only the connecting flag is
                // cleared.
                _state.update { it.copy(connecting = false) }
            }
            .isSuccess
    }

    // Drops a session whose tunnel could not be brought back, with a best-effort backend
    // disconnect.
    private suspend fun reconcileStaleSession() {
        timerJob?.cancel()
        val prior = _state.value.activeSessionId
        // The backend disconnect is best-effort. Its failure is ignored, and local cleanup goes
        // ahead.
        if (prior != null) withContext(dispatchers.io) { runCatching { dependencies.vpnRepository.disconnect(prior) } }
        dependencies.secureStore.clearSession() // پاکسازی نشست ذخیره‌شده
        disarmSessionExpiry() // لغو زمان‌بند انقضای نشست
        // Ends in READY, not SESSION_ENDED, so the screen offers a fresh connect.
        _state.update { it.copy(status = StatusKey.READY, error = null, connected = false,
            activeSessionId = null, secondsRemaining = null) }
    }

    // زمان‌بند انقضای نشست فعال بر اساس مانده‌زمان.
    private fun armSessionExpiry() {
        // Both a session id and a remaining time are needed. Otherwise no alarm is scheduled.
        val sid = _state.value.activeSessionId ?: return
        val secs = _state.value.secondsRemaining ?: return
        // For example, 600 seconds left schedules the expiry 600,000 ms from now, in wall-clock
        // time.
        dependencies.sessionExpiry.schedule(sid, System.currentTimeMillis() + secs * 1000L)
    }

    private fun disarmSessionExpiry() { dependencies.sessionExpiry.cancel() }

    // شمارش معکوس زندهٔ اعتبار نشست — هر تیک یک‌واحد از مانده‌زمان کم
    // می‌شود. وقتی مانده‌زمان به صفر برسد و هنوز وصل باشیم، نشست بسته می‌شود.
    private fun startTimer() {
        // The alarm is armed even when the tick interval turns the countdown off.
        armSessionExpiry()
        if (timerTickMillis <= 0L) return       // بدون شمارش معکوس
        // The previous countdown is cancelled so only one job lowers secondsRemaining.
        timerJob?.cancel()
        val job = scope.launch {
            while (true) {
                // The first decrement comes one tick after the start, not at once.
                delay(timerTickMillis)
                val remaining = _state.value.secondsRemaining
                // For example, 2 seconds left: two ticks give 1, then 0, and the third tick ends
                // the session. A null time ends the loop without teardown.
                if (remaining == null || remaining <= 0) {
                    // A null time counts as 1 here, so only a real zero while connected tears the
                    // session down.
                    if (_state.value.connected && (_state.value.secondsRemaining ?: 1) <= 0) {
                        // The monitor is cancelled too, so it cannot start a recovery for the
                        // ending session.
                        timerJob?.cancel(); egressMonitorJob?.cancel()
                        // Falls back to the stored id in case the state has already lost it.
                        val sid = _state.value.activeSessionId
                            ?: dependencies.secureStore.readSessionId()
                        // Tunnels stop before the backend disconnect, so traffic stops even if
                        // that call fails.
                        teardownTunnels()
                        if (sid != null) {
                            withContext(dispatchers.io) {
                                runCatching { dependencies.vpnRepository.disconnect(sid) }
                            }
                        }
                        dependencies.secureStore.clearSession()
                        disarmSessionExpiry()
                        _state.update { it.copy(status = StatusKey.SESSION_ENDED, error = null,
                            connected = false, activeSessionId = null, secondsRemaining = null) }
                    }
                    // The loop ends after the zero or null branch in every case.
                    break
                }
                // The decrement starts from the value read at the start of this tick.
                _state.update {
                    it.copy(
                        secondsRemaining = remaining - 1,
                    )
                }
            }
        }
        timerJob = job
    }

    // Asks the backend for a session up to 12 times. A free user who gets AdRequired waits
    // connectRetryDelayMillis between tries.
    private suspend fun connectWithSsvWait(
        serverId: String,
        protocol: String,
        publicKey: String?,
        idempotencyKey: String,
        previousSessionId: String?,
    ): ConnectResponse {
        // attempt runs from 0 to 11. The log shows it counted from 1.
        repeat(12) { attempt ->
            AppLog.i("AlriNorConnect", "connect: POST /vpn/connect attempt ${attempt + 1}/12 proto=$protocol")
            // Each try first goes through the I/O retry wrapper, so one try can be up to three
            // HTTP calls.
            when (
                val result = connectOnceWithIoRetry(
                    serverId = serverId,
                    protocol = protocol,
                    publicKey = publicKey,
                    idempotencyKey = idempotencyKey,
                    previousSessionId = previousSessionId,
                )
            ) {
                is ConnectResult.Success -> return result.response
                ConnectResult.AdRequired ->
                    // کاربر رایگان تا پیش از آخرین تلاش برای تأیید SSV صبر می‌کند.
                    if (!_state.value.isPremium &&
                        attempt != 11
                    ) {
                        _state.update { it.copy(status = StatusKey.AD_CONFIRMING, error = null) }
                        // With the 5 s default, a free user waits at most 11 times, about 55 s,
                        // before ad_required is thrown.
                        delay(connectRetryDelayMillis)
                    } else {
                        // Premium users, and the twelfth try, fail at once with ad_required.
                        error("ad_required")
                    }
                // Each refusal becomes an exception message. toErrorKey and allowsFallback then
                // read that message.
                ConnectResult.SubscriptionExpired -> error("subscription_expired")
                ConnectResult.DeviceLimitReached -> error("device_limit_reached")
                ConnectResult.NodeUnavailable -> error("node_unavailable")
                ConnectResult.ProtocolUnavailable -> error("protocol_unavailable")
                ConnectResult.DailyLimitReached -> error("daily_limit_reached")
                ConnectResult.ServerLocked -> error("server_locked")
                is ConnectResult.Failed -> error("connect_failed_${result.statusCode}")
            }
        }
        error("ad_required")
    }

    /**
     * Connect with up to 3 attempts, 1s apart, retrying only on plain IOException
     * (DNS/connection reset/timeout); any other error propagates. Every attempt reuses
     * the same [idempotencyKey].
     *
     * `previousSessionId` is forwarded to the repository unchanged.
     */
    private suspend fun connectOnceWithIoRetry(
        serverId: String, protocol: String, publicKey: String?, idempotencyKey: String, previousSessionId: String?,
    ): app.alrinor.vpn.vpn.ConnectResult {
        // Holds the last I/O failure, rethrown once all three tries are used.
        var lastError: java.io.IOException? = null
        // Only IOException is retried. Any other exception leaves the loop at once.
        repeat(3) { ioAttempt ->
            try {
                // The same idempotency key goes with every try, so a request that reached the
                // backend before the link dropped is not counted twice.
                return withContext(dispatchers.io) {
                    dependencies.vpnRepository.connect(serverId, protocol, publicKey, idempotencyKey = idempotencyKey, previousSessionId = previousSessionId)
                }
            } catch (e: java.io.IOException) {
                lastError = e
                AppLog.w("AlriNorConnect", "connect POST io failure (io attempt ${ioAttempt + 1}/3); retrying with same idempotency key", e)
                // The one-second wait also follows the third failure, before the error is thrown.
                kotlinx.coroutines.delay(1000L)
            }
        }
        // After three failures lastError is always set, so the fallback exception is never used on
        // this path.
        throw lastError ?: IllegalStateException("connect_io_failed")
    }

    /**
     * Tries the preferred protocol on [serverId] first, then the other one; further
     * fallbacks (Xray transports, alternative servers) are added by [runAttempts] as
     * attempts fail.
     */
    private suspend fun connectWithFallback(serverId: String, preferredProtocolRaw: String): PendingConnection {
        // Any label other than "xray", null-like or unknown, is treated as "awg".
        val preferredProtocol = if (preferredProtocolRaw == "xray") "xray" else "awg"
        val alternateProtocol = if (preferredProtocol == "xray") "awg" else "xray"
        // Queue protocol attempts on this server first.
        val queue = ArrayDeque<Attempt>().apply {
            // The preferred protocol goes first and the other one second, both on the chosen
            // server.
            add(Attempt(serverId, preferredProtocol))
            add(Attempt(serverId, alternateProtocol))
        }
        // Clears fallback hints and the reprovision id from earlier runs, so this connect starts
        // from a clean state.
        lastSeenAlternatives = emptyList()
        lastSeenXrayTransport = null
        reprovisionSessionId = null

        // The chosen server is seeded as visited, so it is never queued again as an alternative.
        return runAttempts(queue, mutableSetOf(serverId))
    }

    /**
     * Drain [queue], attempting one server per step, adding follow-ups from
     * [lastSeenAlternatives] after each failure. Returns the first success; throws the last failure.
     */
    private suspend fun runAttempts(queue: ArrayDeque<Attempt>, seeded: MutableSet<String>): PendingConnection {
        // Holds the most recent failure, which is thrown once the queue is empty.
        var lastError: Throwable? = null
        // Xray transport labels already tried in this run.
        val attemptedXrayTransports = LinkedHashSet<String>()
        // Each pass takes one attempt. After a failure that allows fallback, transport retries and
        // alternatives may be added.
        while (queue.isNotEmpty()) {
            // Attempts come off the front. Transport retries are added at the front, alternatives
            // at the back.
            val attempt = queue.removeFirst()
            // Serial attempts must not leave a previous xray/AWG egress route installed.
            teardownTunnels()
            // A successful attempt returns straight from the function, skipping the fallback logic
            // below.
            val attemptError = try {
                return attemptConnection(attempt.serverId, attempt.protocol, attempt.transport)
            } catch (e: Throwable) {
                e
            }
            AppLog.w("AlriNorConnect", "attempt ${attempt.serverId}/${attempt.protocol} failed: ${attemptError.message}")
            lastError = attemptError
            // Refusals such as device_limit_reached stop the whole chain at once.
            if (!attemptError.allowsFallback()) throw attemptError
            if (attempt.protocol == "xray") {
                // The transports listed in the last response's xray block, or an empty list when
                // it had none.
                val advertisedTransports = lastSeenXrayTransport?.let { XrayTransportChoice.allOf(it) }.orEmpty()
                // An attempt without an explicit transport counts as having tried the first listed
                // transport.
                val attemptedTransport = attempt.transport?.label ?: advertisedTransports.firstOrNull()?.label
                attemptedTransport?.let(attemptedXrayTransports::add)
                // Put transport retries immediately after the failed attempt.
                for (transport in advertisedTransports.reversed()) {
                    // For example, transports [A, B, C] with A tried: going through them in
                    // reverse, C is added to the front, then B, so the queue starts B, C.
                    if (attemptedXrayTransports.add(transport.label)) queue.addFirst(attempt.copy(transport = transport))
                }
            }
            // Add alternative servers on failure, up to MAX_ATTEMPTS distinct nodes.
            for (alt in lastSeenAlternatives) {
                // For example, with MAX_ATTEMPTS of 4 and the starting server already seeded, at
                // most three alternative servers are added in one run.
                if (seeded.size >= MAX_ATTEMPTS) break
                if (seeded.add(alt.serverId)) {
                    // Each alternative uses the protocol the backend named for it: the Xray code
                    // gives "xray", anything else "awg".
                    val altProto = if (alt.protocol == VpnReportCodes.PROTOCOL_XRAY) "xray" else "awg"
                    queue.add(Attempt(alt.serverId, altProto))
                }
            }
            // The status switches to fallback only when another attempt is actually waiting.
            if (queue.isNotEmpty()) _state.update { it.copy(status = StatusKey.PROTOCOL_FALLBACK, error = null) }
        }
        // Throws the last failure. node_unavailable is used only when nothing was attempted.
        throw lastError ?: IllegalStateException("node_unavailable")
    }

    // Resolves the split-tunnel setup, registers a session with the backend, builds the tunnel
    // config and starts and verifies the tunnel for the chosen protocol.
    private suspend fun attemptConnection(
        serverId: String,
        protocol: String,
        xrayTransport: XrayTransportChoice? = null,
    ): PendingConnection {
        // The split is resolved for every attempt, so packages uninstalled since the last attempt
        // are left out.
        val split = resolveSplit()
        // A new key for each attempt. It is shared by the ad waits and the I/O retries within this
        // attempt.
        val idempotencyKey = UUID.randomUUID().toString()
        val protocolCode = VpnReportCodes.protocolCode(protocol)
        // Any protocol other than "awg" takes the Xray path.
        if (protocol != "awg") {
            // Xray sessions send no public key. The backend reply carries what the config builder
            // needs.
            val response = connectWithSsvWait(
                serverId,
                "xray",
                publicKey = null,
                idempotencyKey = idempotencyKey,
                previousSessionId = reprovisionSessionId,
            )
            // Records alternatives, the transport, the server and the session id before the tunnel
            // starts, so a failed start can still fall back.
            onBackendConnected(serverId, protocolCode, response)
            val state = _state.value
            // Direct-route lists are only needed in smart routing mode.
            val russiaDirectIps = if (state.routingMode == RoutingMode.SMART) {
                // The direct IP list is loaded on the IO dispatcher only in smart mode. Otherwise
                // no IPs bypass the tunnel.
                withContext(dispatchers.io) { dependencies.russiaDirectIps }
            } else {
                emptyList()
            }
            val smartDirectDomains = if (state.routingMode == RoutingMode.SMART) {
                withContext(dispatchers.io) { dependencies.russiaDirectDomains }
            } else {
                RussiaDomains.EMPTY
            }
            // User bypass domains apply in every routing mode.
            val bypassDomains = dependencies.userDomainRules.bypass
            // useXrayCoreEngine chooses between the Xray config and the sing-box config. Both take
            // the same connect response and routing inputs.
            val config = if (dependencies.useXrayCoreEngine) {
                XrayConfigBuilder.build(
                    connect = response,
                    routingMode = state.routingMode,
                    directIps = russiaDirectIps,
                    fingerprintOverride = dependencies.xrayFingerprintOverride,
                    blockQuic = dependencies.xrayBlockQuic,
                    directDomains = smartDirectDomains,
                    bypassDomains = bypassDomains,
                    transport = xrayTransport,
                )
            } else {
                // The link networks stay out of the tunnel, or are captured into it, as the AWG
                // engines do; the tun address and the session's DNS always stay in.
                val tunAddress = dependencies.tunAddressProvider.current()
                // The local network links are read on the IO dispatcher at the moment of
                // connecting.
                val links = withContext(dispatchers.io) { dependencies.localNetworkLinks.links() }
                // The tunnel address and the session's DNS servers are reserved, so
                // LocalNetworkRoutes.select can keep them inside the tunnel.
                val reserved = (listOf(tunAddress) + response.dns).mapNotNull(LocalNetworkRoutes::parse)
                SingBoxConfigBuilder.build(
                    connect = response,
                    routingMode = state.routingMode,
                    directIps = russiaDirectIps,
                    tunAddress = tunAddress,
                    bypassDomains = bypassDomains,
                    processSplit = if (dependencies.perAppSplitInConfig) split else SplitTunnelConfig.OFF,
                    directDomains = smartDirectDomains,
                    transport = xrayTransport,
                    localNetwork = LocalNetworkPlan(
                        LocalNetworkRoutes.select(links, reserved),
                        state.localNetworkAccessEnabled,
                    ),
                )
            }
            // The lambda starts the tunnel and returns the controller to verify, which keeps
            // startAndVerify the same for both protocols.
            startAndVerify(serverId, "xray", protocolCode, response) {
                withContext(dispatchers.io) { startXrayTunnel(config, split) }
                dependencies.xrayTunnelController
            }
            // Xray sessions have no AWG private key to store, so it is null.
            return PendingConnection(response, null, config)
        }
        // A new key pair for each attempt. Only the public half is sent to the backend.
        val keys = withContext(dispatchers.io) { dependencies.awgTunnelController.generateKeyPair() }
        val response = connectWithSsvWait(
            serverId,
            "awg",
            keys.publicKey,
            idempotencyKey = idempotencyKey,
            previousSessionId = reprovisionSessionId,
        )
        onBackendConnected(serverId, protocolCode, response)
        // The private key goes only into the local config, which is also returned for storage.
        val config = TunnelConfigBuilder.build(response, keys.privateKey, split)
        // The engine routes these itself, as the Xray path has them in its config: the routing mode and the
        // bypass domains' addresses, kept off the tunnel's own address and DNS.
        dependencies.awgTunnelController.setRoutingMode(_state.value.routingMode)
        // Bypass domains are resolved now, so their addresses reflect DNS at connect time.
        val resolved = dependencies.domainResolver.resolve(dependencies.userDomainRules.bypass)
        // The assigned tunnel IP and the session DNS are reserved, so bypass routes cannot take
        // them out of the tunnel.
        val reserved = (listOfNotNull(response.awg?.assignedIp) + response.dns).mapNotNull(LocalNetworkRoutes::parse)
        dependencies.awgTunnelController.setDomainBypassRoutes(DomainBypassRoutes.select(resolved, reserved).routes)
        // The start and the egress check run as for Xray; a failure here lets runAttempts fall
        // back.
        startAndVerify(serverId, "awg", protocolCode, response) {
            withContext(dispatchers.io) { startAwgTunnel(config, split) }
            dependencies.awgTunnelController
        }
        return PendingConnection(response, keys.privateKey, config)
    }

    // Runs as soon as the backend accepts, before any tunnel starts. Its fields feed runAttempts'
    // fallback logic.
    private fun onBackendConnected(serverId: String, protocolCode: Int, response: ConnectResponse) {
        lastSeenAlternatives = response.alternatives
        lastSeenXrayTransport = response.xray
        // The backend's server id wins over the requested one when it names one.
        connectedServerId = response.serverId ?: serverId
        // The new session id becomes the previousSessionId for any later attempt in the same run.
        reprovisionSessionId = response.sessionId
        emitReport(serverId, protocolCode, VpnReportCodes.PHASE_CONNECT, VpnReportCodes.OUTCOME_SUCCESS)
    }

    // Starts a tunnel and waits for verified egress. On any failure it stops the tunnels, closes
    // the backend session and throws a message that allows fallback.
    private suspend fun startAndVerify(
        serverId: String,
        protocol: String,
        protocolCode: Int,
        response: ConnectResponse,
        starter: suspend () -> TunnelController
    ) {
        // The starter returns the controller that the egress check then runs on.
        val controller = try {
            starter()
        } catch (error: Throwable) {
            // Cleanup after a failed start mirrors the no-egress path below.
            teardownTunnels()
            withContext(dispatchers.io) {
                runCatching { dependencies.vpnRepository.disconnect(response.sessionId) }
            }
            // The report takes the exception message as its error code, which may be null.
            emitReport(serverId, protocolCode, VpnReportCodes.PHASE_TUNNEL_START, VpnReportCodes.OUTCOME_FAILURE, errorCode = error.message)
            // UnsupportedOperationException is rethrown unchanged; any other error becomes tunnel_start_failed.
            throw if (error is UnsupportedOperationException) error else IllegalStateException("tunnel_start_failed")
        }
        // awaitEgress takes up to about 8 s for the tunnel to come up, plus up to about 6 s of
        // egress probes.
        val egressOk = awaitEgress(controller, protocol)
        // Bytes in both directions, or null when the controller gives no stats.
        val bytes = withContext(dispatchers.io) { statsOrNull(controller)?.let { it.rxBytes + it.txBytes } }
        // Reported whether egress worked or not, so stalls also reach the backend.
        emitReport(
            serverId,
            protocolCode,
            VpnReportCodes.PHASE_THROUGHPUT,
            if (egressOk) VpnReportCodes.OUTCOME_SUCCESS else VpnReportCodes.OUTCOME_STALL,
            bytesAfterConnect = bytes,
        )
        if (egressOk) return

        // No verified egress: treat as a failed path and let the fallback chain advance.
        AppLog.w("AlriNorConnect", "watchdog: no egress on $serverId/$protocol; tearing down for fallback")
        // The tunnel is torn down and the backend session closed, so the next attempt starts
        // clean.
        teardownTunnels()
        withContext(dispatchers.io) {
            runCatching { dependencies.vpnRepository.disconnect(response.sessionId) }
        }
        // traffic_stalled allows fallback and shows as NODE_UNAVAILABLE.
        throw IllegalStateException("traffic_stalled")
    }

    // Both stages must pass. A tunnel that never comes up skips the probe.
    private suspend fun awaitEgress(controller: TunnelController, protocol: String): Boolean {
        // Stage 1: the tunnel must come up (running, and for non-xray protocols a completed handshake).
        if (!awaitTunnelLive(controller, protocol)) return false
        // Stage 2: probe real egress through the tunnel.
        return probeEgress()
    }

    // For example, with 8 polls 1 s apart, an AWG handshake seen on the third poll returns true
    // after about 3 s. No handshake in 8 s gives false.
    private suspend fun awaitTunnelLive(controller: TunnelController, protocol: String): Boolean {
        repeat(WATCHDOG_POLLS) {
            delay(WATCHDOG_POLL_MS)
            // A null snapshot skips this poll without failing. Eight null snapshots give false.
            val stats = withContext(dispatchers.io) { snapshotHandshakeStats(controller) } ?: return@repeat
            // A tunnel that has stopped running fails at once, without waiting for the other
            // polls.
            if (!stats.isRunning) return false
            if (protocol == "xray") return true // xray: a running tunnel counts as live
            // A missing handshake time counts as zero, meaning no handshake yet.
            if ((stats.lastHandshakeEpochMillis ?: 0L) > 0L) return true
        }
        return false
    }

    // Egress check after a confirmed tunnel: up to five attempts, 1.5 s apart.
    private suspend fun probeEgress(): Boolean {
        // Five attempts with four 1.5 s waits between them, at most 6 s of waiting.
        repeat(EGRESS_PROBE_ATTEMPTS) { attempt ->
            if (withContext(dispatchers.io) { dependencies.egressProbe.hasEgress() }) {
                return true
            }
            // No wait follows the last attempt.
            if (attempt < EGRESS_PROBE_ATTEMPTS - 1) {
                delay(EGRESS_PROBE_RETRY_MS)
            }
        }
        return false
    }

    // Stops both tunnel controllers; a failure in one does not prevent stopping the other.
    internal suspend fun teardownTunnels() {
        // Both stops run on the IO dispatcher. Each is wrapped on its own, so the second always
        // runs.
        withContext(dispatchers.io) {
            runCatching { dependencies.awgTunnelController.stop() }
            runCatching { dependencies.xrayTunnelController.stop() }
        }
    }

    // Periodically checks egress while connected; two failed checks in a row over a
    // usable link trigger a mid-session failover.
    private fun startEgressMonitor(serverId: String, protocol: String) {
        egressMonitorJob?.cancel()
        // Recorded even when the monitor is turned off, so reconnect paths still know the
        // protocol.
        connectedProtocol = protocol
        // A zero or negative interval records the protocol and starts no loop.
        if (egressMonitorIntervalMillis <= 0L) return
        egressMonitorJob = scope.launch {
            // A score that rises by one for each counted failure and falls by one, not below zero,
            // for each success.
            var failScore = 0
            while (isActive) {
                delay(egressMonitorIntervalMillis)
                // The monitor ends on its own once the session is no longer connected.
                if (!_state.value.connected) {
                    return@launch
                }
                // No egress judgement while the device is offline; start counting afresh.
                if (!dependencies.networkMonitor.current().online) {
                    // Offline time resets the score, so failures before and after an outage are
                    // not added together.
                    failScore = 0
                    continue
                }
                val egressOk = withContext(dispatchers.io) { dependencies.egressProbe.hasEgress() }
                if (egressOk) {
                    // For example, fail, success, fail gives 1, 0, 1 with no stall. Fail, fail
                    // gives 2, which reaches the threshold.
                    failScore = max(0, failScore - 1)
                } else if (linkIsDead()) {
                    // Without a usable link the failure is not counted against the server.
                    AppLog.i("AlriNorConnect", "egress monitor: no egress and no usable link — holding the session on $serverId")
                } else {
                    // Counted only when the probe fails while the underlay link still carries
                    // traffic.
                    failScore += 1
                    AppLog.w("AlriNorConnect", "egress monitor: no egress on $serverId ($failScore/$EGRESS_MONITOR_FAIL_THRESHOLD)")
                    if (failScore >= EGRESS_MONITOR_FAIL_THRESHOLD) {
                        // The monitor ends after handing over, and reestablish starts a new one on
                        // success.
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
        // Without a recorded server or a connected session, the signal is ignored.
        val serverId = connectedServerId ?: return
        if (!_state.value.connected) return
        // A blank id means the current server. Any other id must match it.
        if (signalServerId.isNotBlank() && signalServerId != serverId) return

        // The monitor is stopped before the check, so it cannot fire its own recovery at the same
        // moment.
        egressMonitorJob?.cancel()
        scope.launch {
            // One probe decides. With working egress the monitor is simply restarted.
            if (withContext(dispatchers.io) { dependencies.egressProbe.hasEgress() }) {
                AppLog.i("AlriNorConnect", "reconnect nudge for $serverId: egress OK, ignoring")
                startEgressMonitor(serverId, connectedProtocol ?: "awg")
                return@launch
            }
            AppLog.w("AlriNorConnect", "reconnect nudge for $serverId: egress dead, failing over")
            onMidSessionStall(serverId, connectedProtocol ?: "awg")
        }
    }

    /**
     * The tunnel's transport died while connected: drops the connected state and
     * re-establishes the session, or tears the tunnels down when there is no session to keep.
     */
    private fun onTransportDied(protocol: String) {
        scope.launch {
            val current = _state.value
            // Ignored unless connected, so a deliberate stop during disconnect does not trigger
            // recovery.
            if (!current.connected) return@launch
            AppLog.w(TAG, "transport $protocol died mid-session; dropping the connected state")
            timerJob?.cancel()
            egressMonitorJob?.cancel()
            val sessionId = current.activeSessionId
            val serverId = connectedServerId
            // connected is cleared but activeSessionId is kept, because reestablish needs it.
            _state.update {
                it.copy(
                    status = StatusKey.PROTOCOL_FALLBACK,
                    connecting = false,
                    connected = false,
                    secondsRemaining = null,
                )
            }
            // Without both ids nothing can be re-established, so the tunnels are only stopped.
            if (sessionId != null && serverId != null) {
                emitReport(
                    serverId,
                    VpnReportCodes.protocolCode(protocol),
                    VpnReportCodes.PHASE_THROUGHPUT,
                    VpnReportCodes.OUTCOME_FAILURE,
                )
                // reestablish is called with reportStall left at its default.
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
        // Without an active session there is nothing to re-establish, and no report is sent.
        val sessionId = _state.value.activeSessionId ?: return
        scope.launch {
            // The stall is reported before re-establishing, using the protocol that stalled.
            emitReport(
                serverId,
                VpnReportCodes.protocolCode(protocol),
                VpnReportCodes.PHASE_THROUGHPUT,
                VpnReportCodes.OUTCOME_STALL,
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
    internal suspend fun reestablish(
        sessionId: String,
        serverId: String,
        protocol: String,
        status: StatusKey,
        why: String? = null,
        reportStall: Boolean = true,
    ) {
        // The failing server is seeded as visited, so alternatives never queue it again.
        var visited = mutableSetOf(serverId)
        val queue = ArrayDeque<Attempt>()
        queue.add(Attempt(serverId, protocol))
        // Same server with the other protocol second. Any label other than "xray" is followed by
        // "xray".
        queue.add(Attempt(serverId, if (protocol == "xray") "awg" else "xray"))
        // For example, server S on awg with alternatives T and U queues (S, awg), (S, xray), then
        // T and U, until four servers are visited.
        lastSeenAlternatives.forEach { alt ->
            if (visited.size >= MAX_ATTEMPTS) return@forEach
            if (visited.add(alt.serverId)) queue.add(Attempt(alt.serverId, if (alt.protocol == VpnReportCodes.PROTOCOL_XRAY) "xray" else "awg"))
        }
        // connecting lets onConnectToggle cancel while the attempts run.
        _state.update {
            it.copy(
                connecting = true,
                status = status,
            )
        }
        // The old session id goes with the first attempt so the backend can carry the session
        // over.
        reprovisionSessionId = sessionId
        // runAttempts may add more transports and alternatives as attempts fail.
        runCatching { runAttempts(queue, visited) }.onSuccess { result ->
            dependencies.secureStore.saveSession(
                result.response.sessionId,
                result.response.protocol.toString(),
                result.awgPrivateKey,
                result.response.sessionExpiresAt,
            )
            // The config is stored together with the session so a later restore uses the new
            // config.
            dependencies.secureStore.saveTunnelConfig(result.configText)
            // The selection follows the server now in use, which can be an alternative.
            _state.update {
                it.copy(
                    connecting = false,
                    status = StatusKey.CONNECTED,
                    selectedServerId = connectedServerId ?: it.selectedServerId,
                    connected = true,
                    activeSessionId = result.response.sessionId,
                    secondsRemaining = result.response.sessionExpiresAt?.secondsUntil(),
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
            // The countdown stops in both failure branches, but only the non-transport branch
            // clears the stored session.
            timerJob?.cancel()
            // A non-transport failure means the backend answered, so the session is dropped on
            // both sides.
            if (!failure.isTransportFailure()) {
                AppLog.e(TAG, "re-establish failed", failure)
                withContext(dispatchers.io) {
                    // Best-effort close of the old session. Its failure is ignored.
                    runCatching { dependencies.vpnRepository.disconnect(sessionId) }
                }
                // With the store cleared, the network poll will not retry this session.
                dependencies.secureStore.clearSession()
                disarmSessionExpiry()
                _state.update {
                    it.copy(
                        connecting = false,
                        status = StatusKey.CONNECT_FAILED,
                        error = failure.toErrorKey(),
                        connected = false,
                        activeSessionId = null,
                        secondsRemaining = null,
                    )
                }
            } else {
                // Nothing reached the backend: the stored session is kept and the state
                // reports whether the device is offline or the network is restricted.
                AppLog.w(TAG, "re-establish: nothing reached the backend — holding session $sessionId until the link is back", failure)
                // Online at this point means the link is up but cannot reach the backend, shown as
                // NETWORK_RESTRICTED.
                val online = dependencies.networkMonitor.current().online
                // The UI drops the session id, but the store keeps it, which lets the network poll
                // and the status collector retry later.
                _state.update {
                    it.copy(
                        connecting = false,
                        status = if (online) StatusKey.NETWORK_RESTRICTED else StatusKey.NETWORK_UNAVAILABLE,
                        error = networkErrorKey(failure),
                        connected = false,
                        activeSessionId = null,
                        secondsRemaining = null,
                    )
                }
            }
        }
    }

    /**
     * Fire-and-forget connection-outcome telemetry, sent on the IO dispatcher;
     * the result is ignored.
     */
    private fun emitReport(
        serverId: String,
        protocolCode: Int,
        phase: Int,
        outcome: Int,
        latencyMs: Int? = null,
        bytesAfterConnect: Long? = null,
        errorCode: String? = null,
    ) {
        // Launched in the scope on the IO dispatcher, so callers never wait for the report.
        scope.launch(dispatchers.io) {
            dependencies.vpnRepository.reportOutcome(
                serverId = serverId,
                protocol = protocolCode,
                phase = phase,
                outcome = outcome,
                latencyMs = latencyMs,
                bytesAfterConnect = bytesAfterConnect,
                errorCode = errorCode,
            )
        }
    }

    /**
     * Normalizes the persisted protocol value: "xray" (or "1") gives "xray",
     * anything else gives "awg".
     */
    private fun storedProtocolLabel(stored: String?): String =
        if (stored?.trim()?.lowercase() == "xray" || stored?.trim() == "1") "xray" else "awg"

    // For example, EXCLUDE with {app, own id} where app is installed gives {app}. INCLUDE with
    // only uninstalled packages gives OFF.
    private suspend fun resolveSplit(): SplitTunnelConfig {
        val state = _state.value
        val mode = state.splitMode
        val packages = state.splitPackages
        // With split tunnelling off or no packages chosen, the package list is never read.
        if (mode == SplitTunnelMode.OFF || packages.isEmpty()) return SplitTunnelConfig.OFF

        // Only packages that are still installed are kept.
        val installed = withContext(dispatchers.io) {
            dependencies.installedApps.retainInstalled(packages)
        }
        val effective = when (mode) {
            // In EXCLUDE mode the app's own id is removed from the set.
            SplitTunnelMode.EXCLUDE -> installed - dependencies.ownAppId
            else -> installed
        }
        // An empty effective set turns the split off, not into an empty rule.
        if (effective.isEmpty()) return SplitTunnelConfig.OFF
        return SplitTunnelConfig(mode, effective)
    }

    // Failures of the token lookup or the delete call are swallowed. It runs on the caller's
    // dispatcher.
    internal suspend fun revokePushToken() {
        runCatching {
            val token = dependencies.pushTokenProvider.currentToken()
            dependencies.pushRepository.delete(token)
        }
    }

    // The token is read on the caller's dispatcher and registered on the IO dispatcher. Failures
    // are swallowed.
    private suspend fun registerPushToken() {
        runCatching {
            val token = dependencies.pushTokenProvider.currentToken()
            withContext(dispatchers.io) {
                dependencies.pushRepository.register(token)
            }
        }
    }

    // For example, an expiry 30 s from now gives 30. An expiry in the past gives 0, and so does a
    // string that cannot be parsed.
    private fun String.secondsUntil(): Int =
        runCatching {
            // OffsetDateTime.parse expects an ISO-8601 timestamp with an offset. Anything else
            // throws and ends as 0.
            val target = OffsetDateTime.parse(this)
            val now = OffsetDateTime.now(ZoneOffset.UTC)
            (target.toEpochSecond() - now.toEpochSecond()).coerceAtLeast(0L).toInt()
        }.getOrDefault(0)

    // Matches the messages thrown in the connect chain. For example, "traffic_stalled" gives
    // NODE_UNAVAILABLE, and "connect_failed_503" falls to GENERIC.
    private fun Throwable.toErrorKey(): ErrorKey =
        when (message) {
            "device_limit_reached" -> ErrorKey.DEVICE_LIMIT
            "subscription_expired" -> ErrorKey.SUBSCRIPTION_EXPIRED
            "protocol_unavailable" -> ErrorKey.PROTOCOL_UNAVAILABLE
            "node_unavailable", "tunnel_start_failed", "traffic_stalled" -> ErrorKey.NODE_UNAVAILABLE
            "ad_not_completed" -> ErrorKey.AD_NOT_COMPLETED
            "server_locked" -> ErrorKey.SERVER_LOCKED
            "ad_required" -> ErrorKey.AD_REQUIRED
            "ad_reward_failed" -> ErrorKey.AD_REWARD_FAILED
            "daily_limit_reached" -> ErrorKey.DAILY_LIMIT_REACHED
            else -> ErrorKey.GENERIC
        }

    // Separates failures that never reached the backend from refusals, for reestablish's choice of
    // keeping or dropping the session.
    private fun Throwable.isTransportFailure(): Boolean =
        this is IOException || message == "connect_io_failed"

    /**
     * Whether a failed connect may be retried with another protocol: the listed
     * failure codes, unsupported operations and I/O errors allow it.
     */
    private fun Throwable.allowsFallback(): Boolean =
        when (message) {
            "protocol_unavailable", "node_unavailable" -> true
            "tunnel_start_failed", "traffic_stalled" -> true
            "connect_io_failed" -> true
            else -> this is UnsupportedOperationException || this is IOException
        }

    /** The start's auto-connect was decided. */
    private var autoConnectAttempted = false
    /** Set while cancelConnect waits for the running connect to stop. */
    internal var connectCancelling = false
    /** A node picked while connected; the next live-settings apply moves the session to it. */
    internal var liveSessionTarget: String? = null
    /** An edit arrived that the live-settings apply has not taken in yet. */
    internal var settingsApplyPending = false
    /** A live-settings rebuild is running. */
    internal var settingsApplyRunning = false
    /** The last update check did not reach the backend. */
    internal var updateCheckFailed = false
    // Read from dependencies on every access.
    internal val updateChecker: UpdateGateway get() = dependencies.updateRepository
    // The running checkout (start and poll), so that cancelCheckout can stop it.
    private var checkoutJob: Job? = null

    /** The window was shown or hidden: an automatic, throttled refresh. */
    fun onResume() {
        // A throttled, automatic refresh, so quickly showing and hiding the window triggers at
        // most one round per 15 s.
        refresh(auto = true)
    }

    // connecting has priority over connected, so a toggle during re-establish cancels it.
    fun onConnectToggle() {
        val current = _state.value
        when {
            current.connecting -> cancelConnect()
            current.connected -> disconnect()
            else -> requestConnect()
        }
    }

    fun cancelConnect() {
        // With no connect running (a re-establish, say), cancelling means disconnecting.
        val job = connectJob?.takeIf { it.isActive } ?: return disconnect()
        // A second cancel while the first is still waiting does nothing.
        if (connectCancelling) return
        connectCancelling = true
        // Hands the job to ConnectCancellation, which receives this view model and the running
        // job.
        scope.launch { ConnectCancellation(this@MainViewModel, job)() }
    }

    /** A location picked on the locations screen: it is selected, and a live session moves to it. */
    fun onLocationChanged(serverId: String) {
        // Selected and stored first, in every case.
        selectServer(serverId)
        // Only a connected session on a different server is moved.
        if (_state.value.connected && serverId != connectedServerId) {
            // The target is stored for the live-settings apply, which moves the session when it
            // runs.
            liveSessionTarget = serverId
            applySettingsToLiveSession()
        }
    }

    // The toggle is done by LocationsPresentation. The result is shown at once and stored on the
    // IO dispatcher.
    fun toggleFavoriteServer(serverId: String) {
        val updated = LocationsPresentation.toggleFavorite(_state.value.favoriteServerIds, serverId)
        _state.update { it.copy(favoriteServerIds = updated) }
        scope.launch(dispatchers.io) { dependencies.preferences.setFavoriteServerIds(updated) }
    }

    // An unknown server falls back to the AWG protocol code before the code is turned into a
    // label.
    internal fun preferredProtocolFor(serverId: String): String =
        VpnReportCodes.protocolLabel(_state.value.servers.find { it.id == serverId }?.preferredProtocol ?: VpnReportCodes.PROTOCOL_AWG)

    // On failure the current server list stays as it is.
    internal suspend fun reloadServersBeforeConnect() {
        withContext(dispatchers.io) { refreshRoundServers() }
            .onSuccess { servers -> _state.update { it.copy(servers = servers.withAutoOption()) } }
    }

    /** The session is held over a link that carries nothing, so settings are not applied now. */
    internal fun isHolding(state: UiState): Boolean =
        state.status == StatusKey.NETWORK_UNAVAILABLE || state.status == StatusKey.NETWORK_RESTRICTED ||
            !dependencies.networkMonitor.current().online

    /** Drops what a superseded re-establish attempt left up, unless a session runs on it now. */
    internal suspend fun dropSupersededTunnel(generation: Long, reason: String) {
        // Logs which superseded attempt, by its generation number, is being dropped.
        AppLog.i(TAG, "$reason: dropping the tunnel of superseded attempt $generation")
        // Tunnels are stopped only when no session is connected or connecting, so a newer
        // attempt's tunnel survives.
        if (!_state.value.connected && !_state.value.connecting) teardownTunnels()
    }

    // IPv6 uses its own key, for example "nl-1/ipv6" next to "nl-1", so the two remembered ports
    // stay apart.
    internal suspend fun rememberedAwgPort(serverId: String, ipv6: Boolean): Int? =
        dependencies.preferences.awgWorkingPort(if (ipv6) "$serverId/ipv6" else serverId)

    // The devices state is created on first use and keeps its earlier view while loading.
    fun loadDevices() {
        scope.launch {
            _state.update { it.copy(devices = (it.devices ?: DevicesUiState()).copy(loading = true, error = null)) }
            runCatching { withContext(dispatchers.io) { fetchDevices() } }
                .onSuccess { list ->
                    _state.update {
                        val usage = it.deviceUsage
                        val sub = it.subscription
                        // The device rows are built from the current usage and subscription.
                        // Missing plan or extra slots count as zero.
                        val view = DevicesPresentation.view(list, usage?.active, usage?.allowance, sub?.planDevices ?: 0, sub?.extraDeviceSlots ?: 0)
                        it.copy(devices = (it.devices ?: DevicesUiState()).copy(loading = false, view = view))
                    }
                }
                .onFailure { error -> _state.update { it.copy(devices = (it.devices ?: DevicesUiState()).copy(loading = false, error = error.toErrorKey())) } }
        }
    }

    /** Asks to confirm revoking a device; this device itself cannot be revoked from here. */
    fun askRevokeDevice(deviceId: String) {
        // An unknown device id does nothing.
        val row = _state.value.devices?.view?.rows?.find { it.id == deviceId } ?: return
        // The current device is refused with an error instead of a confirmation.
        if (row.isCurrent) {
            _state.update { it.copy(devices = it.devices?.copy(error = ErrorKey.DEVICE_REVOKE_CURRENT)) }
            return
        }
        _state.update { it.copy(devices = it.devices?.copy(confirm = row, error = null)) }
    }

    fun dismissRevokeDevice() {
        _state.update { it.copy(devices = it.devices?.copy(confirm = null)) }
    }

    fun revokeDevice(deviceId: String) {
        // The confirmation is closed and the revoking id shown before the call starts.
        _state.update { it.copy(devices = it.devices?.copy(revoking = deviceId, confirm = null)) }
        scope.launch {
            // The revocation is run on the IO dispatcher through DeviceRevoker, which is given
            // this view model and the device id.
            runCatching { withContext(dispatchers.io) { DeviceRevoker(this@MainViewModel, deviceId)() } }
                .onSuccess {
                    _state.update { it.copy(devices = it.devices?.copy(revoking = null)) }
                    // After success, both the usage counts and the device list are reloaded.
                    refreshDeviceUsage()
                    loadDevices()
                }
                .onFailure { error -> _state.update { it.copy(devices = it.devices?.copy(revoking = null, error = error.toErrorKey())) } }
        }
    }

    // The slot state is created on first use. The offer is built from the quote and whether the
    // account is identified.
    fun loadSlotQuote() {
        scope.launch {
            _state.update { it.copy(slot = (it.slot ?: SlotUiState()).copy(loading = true, error = null)) }
            runCatching { withContext(dispatchers.io) { fetchSlotQuote() } }
                .onSuccess { quote ->
                    _state.update { it.copy(slot = (it.slot ?: SlotUiState()).copy(loading = false, offer = DevicesPresentation.slotOffer(quote, it.accountIdentified))) }
                }
                .onFailure { error -> _state.update { it.copy(slot = (it.slot ?: SlotUiState()).copy(loading = false, error = error.toErrorKey())) } }
        }
    }

    /** Buys one device slot with the payment method (1 card, 2 SBP); a higher price asks first. */
    fun buySlot(paymentMethod: Int) {
        // Without an offer there is nothing to buy.
        val offer = _state.value.slot?.offer ?: return
        // A sign-in refusal opens sign-in instead of checkout.
        if (offer.refusal == SlotRefusal.SIGN_IN_REQUIRED) {
            scope.launch { _events.emit(Event.SignInRequired) }
            return
        }
        // An offer that is not available is ignored without any message.
        if (!offer.available) return
        _state.update { it.copy(slot = it.slot?.copy(buying = true, error = null)) }
        // Replaces any running checkout, so only one checkout is polled at a time.
        checkoutJob?.cancel()
        checkoutJob = scope.launch {
            runCatching { withContext(dispatchers.io) { BuySlotCheckout(this@MainViewModel, paymentMethod)() } }
                .onSuccess { opened ->
                    if (DevicesPresentation.priceIncreased(offer.priceRub, opened.amountRub)) {
                        // A higher charged price waits for confirmation, keeping everything needed
                        // to open the checkout later.
                        val confirm = SlotPriceConfirmUiState(offer.priceRub, opened.amountRub, opened.linkCode, opened.paymentUrl, paymentMethod, opened.daysRemaining)
                        _state.update { it.copy(slot = it.slot?.copy(buying = false, priceConfirm = confirm)) }
                    } else {
                        // kind = 1 marks a slot checkout. Plan checkouts use the default kind.
                        showCheckout(CheckoutUiState(opened.linkCode, opened.paymentUrl, opened.amountRub, paymentMethod, kind = 1))
                        pollCheckout(opened.linkCode)
                    }
                }
                .onFailure {
                    // Rethrows if this job was cancelled, for example by cancelCheckout, so
                    // cancelling does not show PAYMENT_FAILED.
                    ensureActive()
                    _state.update { it.copy(slot = it.slot?.copy(buying = false, error = ErrorKey.PAYMENT_FAILED)) }
                }
        }
    }

    fun confirmSlotPrice() {
        val confirm = _state.value.slot?.priceConfirm ?: return
        // Replaces any earlier checkout job before opening the confirmed one.
        checkoutJob?.cancel()
        checkoutJob = scope.launch {
            showCheckout(CheckoutUiState(confirm.linkCode, confirm.paymentUrl, confirm.chargedRub, confirm.paymentMethod, kind = 1))
            pollCheckout(confirm.linkCode)
        }
    }

    fun dismissSlotPrice() {
        _state.update { it.copy(slot = it.slot?.copy(priceConfirm = null)) }
    }

    /** Starts a checkout for the plan with the payment method (1 card, 2 SBP) and waits for it. */
    fun buyPremiumPlan(planId: String, paymentMethod: Int) {
        // Checkout needs an identified account. Otherwise sign-in is asked for.
        if (!_state.value.accountIdentified) {
            scope.launch { _events.emit(Event.SignInRequired) }
            return
        }
        // The plan becomes the selected one even if the checkout then fails.
        _state.update { it.copy(selectedPlanId = planId, premiumLoading = true, premiumError = null) }
        checkoutJob?.cancel()
        checkoutJob = scope.launch {
            runCatching {
                // The claimed code is looked up first so the checkout can apply it.
                val claimed = withContext(dispatchers.io) { firstClaimedReferralCode() }
                withContext(dispatchers.io) { startCheckout(planId, paymentMethod, claimed) }
            }.onSuccess { opened ->
                _state.update { it.copy(premiumLoading = false) }
                // The payment URL is opened and the status switched to pending before polling
                // starts.
                showCheckout(CheckoutUiState(opened.linkCode, opened.paymentUrl, opened.amountRub, paymentMethod))
                // pollOpenedCheckout receives the whole checkout response.
                pollOpenedCheckout(opened)
            }.onFailure {
                // A cancelled job rethrows here instead of recording a payment failure.
                ensureActive()
                _state.update { it.copy(premiumLoading = false, premiumError = ErrorKey.PAYMENT_FAILED) }
            }
        }
    }

    fun cancelCheckout() {
        checkoutJob?.cancel()
        // Clears the plan and slot checkout flags together. A pending-payment status goes back to
        // what it was before the checkout.
        _state.update {
            it.copy(
                checkout = null, premiumLoading = false, slot = it.slot?.copy(buying = false, priceConfirm = null),
                status = if (it.status == StatusKey.PAYMENT_PENDING) statusBeforeCheckout else it.status,
            )
        }
    }

    /** The status that a checkout's PAYMENT_PENDING stands in for; cancelCheckout brings it back. */
    private var statusBeforeCheckout = StatusKey.READY

    private suspend fun showCheckout(checkout: CheckoutUiState) {
        // The status before checkout is saved only when it is not already PAYMENT_PENDING, so a
        // second checkout keeps the first saved status.
        _state.value.status.takeIf { it != StatusKey.PAYMENT_PENDING }?.let { statusBeforeCheckout = it }
        _state.update { it.copy(checkout = checkout, status = StatusKey.PAYMENT_PENDING) }
        _events.emit(Event.OpenUrl(checkout.paymentUrl))
    }

    /**
     * Polls an opened checkout while it is pending (status 0). Once it ends, the tier is read
     * again; a checkout that produced a subscription counts as paid.
     */
    internal suspend fun pollCheckout(linkCode: String) {
        // 200 polls 3 s apart give about ten minutes before giving up.
        repeat(CHECKOUT_POLL_ATTEMPTS) {
            delay(CHECKOUT_POLL_MS)
            // A failed status call counts as one poll and does not end polling.
            val result = runCatching { withContext(dispatchers.io) { dependencies.billingRepository.checkoutStatus(linkCode) } }
                .getOrNull() ?: return@repeat
            // Status 0 means still pending, so polling goes on.
            if (result.status == CHECKOUT_PENDING) return@repeat
            // Any finished status that carries a subscription id counts as paid. Every other
            // finished status is a failure.
            val paid = result.subscriptionId != null
            _state.update {
                it.copy(
                    checkout = null,
                    status = if (paid) StatusKey.PAYMENT_DONE else it.status,
                    error = if (paid) null else ErrorKey.PAYMENT_FAILED,
                )
            }
            // The tier and device usage are re-read for both outcomes.
            syncEntitlement()
            refreshDeviceUsage()
            return
        }
        // Running out of polls only hides the checkout. Status and error stay as they are.
        _state.update { it.copy(checkout = null) }
    }

    // A trial already loading blocks a second request.
    fun startTrial() {
        if (_state.value.trialLoading) return
        if (!_state.value.accountIdentified) {
            scope.launch { _events.emit(Event.SignInRequired) }
            return
        }
        _state.update { it.copy(trialLoading = true, premiumError = null) }
        scope.launch {
            runCatching { withContext(dispatchers.io) { requestTrial(this@MainViewModel) } }
                .onSuccess {
                    // On success the trial offer is hidden before the entitlement sync confirms
                    // premium.
                    _state.update { it.copy(trialLoading = false, trialAvailable = false, status = StatusKey.TRIAL_STARTED) }
                    syncEntitlement()
                }
                .onFailure { _state.update { it.copy(trialLoading = false, premiumError = ErrorKey.TRIAL_UNAVAILABLE) } }
        }
    }

    /** A promo (referral) code typed on the premium screen: kept for the checkout and priced in. */
    fun applyClaimedPromoCode(code: String) {
        // For example, " ab12 " becomes "AB12". A blank input becomes null, which clears the
        // claimed code.
        val normalized = code.trim().uppercase().ifEmpty { null }
        scope.launch {
            val quote = runCatching { withContext(dispatchers.io) { dependencies.billingRepository.quote(normalized) } }
            // A code the backend's quote does not apply (unknown, or not for this account) is not kept as claimed.
            val refused = normalized != null && quote.getOrNull()?.let { it.appliedCode == null } == true
            // A refused code is not kept. A failed quote call does not count as a refusal, so the
            // code is kept.
            val kept = normalized.takeUnless { refused }
            _state.update { it.copy(claimedPromoCode = kept, premiumError = if (refused) ErrorKey.PROMO_CODE_REFUSED else null) }
            // What is stored matches the state: the kept code, or null.
            withContext(dispatchers.io) { dependencies.preferences.setClaimedReferralCode(kept) }
            // Quotes are replaced only when the quote call worked.
            quote.onSuccess { quotes -> _state.update { it.copy(planQuotes = quotes.plans.associateBy { p -> p.planId }) } }
        }
    }

    // Parsing decides validity. A duplicate clears the error without saving, and the limit check
    // comes before any add.
    fun addBypassDomain(raw: String) {
        val current = _state.value.bypassDomains
        when (val parsed = DomainRuleParser.parse(raw)) {
            is DomainRuleResult.Invalid -> _state.update { it.copy(domainRuleError = parsed.reason) }
            is DomainRuleResult.Ok -> when {
                // Adding a domain that is already listed is not an error; the list stays the same.
                parsed.domain in current -> clearDomainRuleError()
                // The limit is DomainRules.MAX_DOMAINS. Reaching it shows LIMIT_REACHED and saves
                // nothing.
                current.size >= DomainRules.MAX_DOMAINS -> _state.update { it.copy(domainRuleError = DomainRuleError.LIMIT_REACHED) }
                else -> saveBypassDomains(current + parsed.domain)
            }
        }
    }

    fun removeBypassDomain(domain: String) {
        saveBypassDomains(_state.value.bypassDomains - domain)
    }

    fun clearDomainRuleError() {
        _state.update { it.copy(domainRuleError = null) }
    }

    // The list is stored as a set. The list order in the state is kept only until the preference
    // collector sends the stored set back.
    private fun saveBypassDomains(domains: List<String>) {
        _state.update { it.copy(bypassDomains = domains, domainRuleError = null) }
        scope.launch(dispatchers.io) { dependencies.preferences.setBypassDomains(domains.toSet()) }
        // A live session is rebuilt after the debounce, so the bypass change applies without
        // reconnecting.
        applySettingsToLiveSession()
    }

    fun setThemeMode(mode: ThemeMode) {
        _state.update { it.copy(themeMode = mode) }
        // Saved through ThemeModeWriter on the IO dispatcher after the state shows the mode.
        scope.launch(dispatchers.io) { ThemeModeWriter(this@MainViewModel, mode)() }
    }

    fun setAutoConnect(enabled: Boolean) {
        _state.update { it.copy(autoConnectEnabled = enabled) }
        // Saved through AutoConnectWriter. The preference collector sends the stored value back.
        scope.launch(dispatchers.io) { AutoConnectWriter(this@MainViewModel, enabled)() }
    }

    // Another entry point with the same behaviour as setAutoConnect.
    fun onAutoReconnectChanged(enabled: Boolean) = setAutoConnect(enabled)

    fun setLocalNetworkAccess(enabled: Boolean) {
        _state.update { it.copy(localNetworkAccessEnabled = enabled) }
        // The saved value reaches the engines through the preference's collector.
        scope.launch(dispatchers.io) { LocalNetworkAccessWriter(this@MainViewModel, enabled)() }
        // A live session is rebuilt so the local-network choice reaches its routes.
        applySettingsToLiveSession()
    }

    /** Sends the diagnostics report; the outcome arrives as [Event.ProblemReported]. */
    fun sendReport() {
        // A report already being sent blocks a second one.
        if (_state.value.reportingProblem) return
        _state.update { it.copy(reportingProblem = true) }
        scope.launch {
            // Any failure, not only a failed outcome, is reported as FAILED.
            val outcome = runCatching { withContext(dispatchers.io) { reportProblemOutcome() } }
                .getOrDefault(ProblemReportOutcome.FAILED)
            _state.update { it.copy(reportingProblem = false) }
            _events.emit(Event.ProblemReported(outcome))
        }
    }

    // Another entry point that behaves exactly like sendReport.
    fun reportProblem() = sendReport()

    /** Something the UI has to do that only an Activity can — opening a URL, or sharing text. */
    sealed interface Event {
        /** Asks the user for permission to set up the tunnel. */
        data object RequestTunnelPermission : Event
        // A URL for the Activity to open: payment pages, bot links, update downloads, maintenance
        // info and notice links.
        data class OpenUrl(val url: String) : Event
        /** A share sheet wanted; the Activity owns the `Intent`. */
        data class ShareInvite(val url: String, val code: String, val discountRub: Double) : Event
        /** The action needs a signed-in account. */
        data object SignInRequired : Event
        /** Asks to open the system's background-work settings. */
        data object OpenBackgroundWorkSettings : Event
        /** The outcome of a problem report sent with [sendReport]. */
        data class ProblemReported(val outcome: ProblemReportOutcome) : Event
    }

    // A verified connection ready to store. The private key is null for Xray sessions.
    internal data class PendingConnection(
        val response: ConnectResponse,
        val awgPrivateKey: String?,
        val configText: String,
    )

    // One step of a fallback chain. A null transport means the backend's default transport.
    private data class Attempt(
        val serverId: String,
        val protocol: String,
        val transport: XrayTransportChoice? = null,
    )
    // The result of trying to bring a stored session's tunnel back, which picks settleSession's
    // branch.
    private enum class RestoreOutcome {
        RESTORED,
        NO_EGRESS,
        NO_TUNNEL,
    }

    internal companion object {
        private const val TAG = "AlriNorConnect"
        /**
         * These refusals are logged at info level without a stack trace. Any other connect failure
         * is logged as an error.
         */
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
         * 21,600,000 ms is six hours.
         */
        private const val UPDATE_CHECK_THROTTLE_MS = 21_600_000L
        /**
         * Together with WATCHDOG_POLL_MS, gives the tunnel about 8 s to come up.
         */
        private const val WATCHDOG_POLLS = 8
        private const val WATCHDOG_POLL_MS = 1_000L
        private const val MAX_FALLBACK_NODES = 4
        /**
         * Limits how many different servers one fallback run visits, the starting server included.
         */
        private const val MAX_ATTEMPTS = 4
        private const val CHECKOUT_PENDING = 0
        private const val CHECKOUT_POLL_MS = 3_000L
        /**
         * With CHECKOUT_POLL_MS, about ten minutes of polling.
         */
        private const val CHECKOUT_POLL_ATTEMPTS = 200
        /** Control endpoints probed beside the Xray ones: the same hosts the egress probe dials. */
        internal val PROBE_CONTROLS: List<String> = listOf("1.1.1.1:443", "1.0.0.1:443")
        /**
         * Together with EGRESS_PROBE_RETRY_MS, gives at most 6 s of waiting between probes.
         */
        private const val EGRESS_PROBE_ATTEMPTS = 5
        private const val EGRESS_PROBE_RETRY_MS = 1_500L
        /**
         * The minimum gap between automatic refreshes; manual refreshes ignore it.
         */
        private const val AUTO_REFRESH_MIN_INTERVAL_MS = 15_000L
        private const val NETWORK_SETTLE_MS = 2_000L
        /**
         * Shared by the network poll's stranded retry and by onNetworkAvailable's recovery limit.
         */
        private const val RECOVERY_COOLDOWN_MS = 30_000L
        /**
         * The default interval of the stranded-session poll in observeNetwork.
         */
        private const val NETWORK_POLL_MS = 20_000L
        /**
         * Together with LINK_USABLE_RETRY_MS, gives at most 12 s of waiting for a usable link.
         */
        private const val LINK_USABLE_ATTEMPTS = 4
        private const val LINK_USABLE_RETRY_MS = 4_000L
        /**
         * With EGRESS_MONITOR_FAIL_THRESHOLD of 2, a stall is declared after two counted failures
         * in a row, about 30 s apart.
         */
        private const val EGRESS_MONITOR_INTERVAL_MS = 15_000L
        private const val EGRESS_MONITOR_FAIL_THRESHOLD = 2
        /**
         * The debounce before a live-settings rebuild.
         */
        private const val SETTINGS_APPLY_DEBOUNCE_MS = 3_000L
        /**
         * 2,592,000,000 ms is 30 days.
         */
        private const val REFERRAL_BANNER_SNOOZE_MS = 2_592_000_000L
        private const val REFERRAL_BANNER_MAX_DISMISSALS = 3
    }
}

/**
 * Leaves loading, issuing, claimedCode and error at their defaults.
 */
internal fun ReferralSummaryResponse.toUiState(): ReferralUiState = ReferralUiState(
    code = code,
    shareUrl = shareUrl,
    botUrl = botUrl,
    referredCount = referredCount,
    pendingCredits = pendingCredits,
    pendingCreditRub = pendingCreditRub,
    referrerRewardRub = referrerRewardRub,
    referredDiscountRub = referredDiscountRub,
    canClaim = canClaim,
)

/**
 * Null when the state is missing or has no active device count, which lets callers keep the usage
 * they already show.
 */
internal fun ActiveSessionState?.toDeviceUsage(): DeviceUsageUiState? = this?.let { state ->
    state.activeDevices?.let { active ->
        DeviceUsageUiState(active = active, allowance = state.allowance)
    }
}

/** Server id reserved for the client-side Auto pseudo-row. */
const val AUTO_SERVER_ID = "auto"

/**
 * Prepends the Auto pseudo-row to a server list when the list does not already contain it,
 * taking the protocols from the first unlocked entry (or the first entry if all are locked).
 * A no-op for an empty list or one that already has an auto row.
 */
internal fun List<ServerItem>.withAutoOption(): List<ServerItem> {
    // Empty lists and lists that already have an Auto row are returned as they are.
    if (isEmpty() || any { it.id == AUTO_SERVER_ID }) return this
    // For example, [A locked, B unlocked] takes B's protocols. If every entry is locked, the first
    // entry is used.
    val template = firstOrNull { !it.locked } ?: first()
    // The Auto row has no place and is always shown as available, recommended and unlocked.
    val auto = ServerItem(
        id = AUTO_SERVER_ID,
        country = "",
        countryCode = "",
        city = "",
        availableOnFree = true,
        recommended = true,
        locked = false,
        supportedProtocols = template.supportedProtocols,
        preferredProtocol = template.preferredProtocol,
    )
    // The Auto row always goes first in the list.
    return listOf(auto) + this
}

/**
 * Returns a clock giving the milliseconds elapsed since this call, from a monotonic time source.
 */
internal fun processMonotonicClock(): () -> Long {
    // The mark is taken once, when the clock is created, and every reading is measured from it.
    val origin = TimeSource.Monotonic.markNow()
    // A monotonic source does not follow wall-clock changes, so readings never go backwards.
    return { origin.elapsedNow().inWholeMilliseconds }
}
