package app.alrinor.vpn.ui

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.net.NetworkStatus
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * timeSource must count milliseconds for the 30000 cooldown to mean 30 seconds.
 */
class MainViewModel(
    internal val dependencies: MainDependencies,
    internal val dispatchers: MainDispatchers,
    private val timeSource: () -> Long,
) {

    /** The server the current VPN session runs on. */
    private var connectedServerId: String? = null

    /** Protocol of the session above. */
    private var connectedProtocol: String? = null

    private var egressMonitorJob: Job? = null

    /** True while a list refresh is running — see [onNetworkAvailable]. */
    private var refreshInFlight = false

    /**
     * Network handle of the link we last re-established over — see
     * [onNetworkAvailable]. Together with [lastRecoveryAt] this keeps recovery
     * to one attempt per link within the cooldown.
     */
    private var lastRecoveryHandle: Long? = null

    /**
     * This starts at 0 with a null handle, so the first recovery never counts as a duplicate.
     */
    private var lastRecoveryAt = 0L

    internal val _state = MutableStateFlow(UiState())

    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Polls up to four times for a link that actually carries traffic,
     * waiting between attempts. Returns false as soon as the device goes
     * offline, or when the link still carries nothing after the last attempt.
     */
    private suspend fun awaitUsableLink(): Boolean {
        // There are at most four checks with three 4 s waits between them, so about 12 s pass
        // before giving up.
        repeat(4) { attempt ->
            if (!dependencies.networkMonitor.current().online) {
                return false
            }

            if (!linkIsDead()) {
                return true
            }

            if (attempt < 3) {
                delay(4000L)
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
        // This is a snapshot taken before refresh runs, so every later check sees the state from
        // before the refresh.
        val current = _state.value

        val screenNeedsIt =
            current.servers.isEmpty() ||
                current.status == StatusKey.NETWORK_UNAVAILABLE ||
                current.status == StatusKey.NETWORK_RESTRICTED ||
                current.status == StatusKey.REFRESH_FAILED

        if (screenNeedsIt) {
            AppLog.i(TAG, "network: link up (${status.transport}) — refreshing the screen")
            refresh(auto = true)
        }

        if (!current.connected) {
            // A failed or ended session, a network failure, or a stored
            // session id all count as an interrupted session.
            val interruptedSession =
                current.status == StatusKey.CONNECT_FAILED ||
                    current.status == StatusKey.SESSION_ENDED ||
                    current.status == StatusKey.NETWORK_UNAVAILABLE ||
                    current.status == StatusKey.NETWORK_RESTRICTED ||
                    dependencies.secureStore.readSessionId() != null

            // No reconciling is done while a list refresh is running.
            if (interruptedSession && !refreshInFlight) {
                AppLog.i(TAG, "network: link up after an interrupted session — reconciling")
                syncSessionState()
            }

            return
        }

        // A connected session with no recorded server has nothing to reconnect to.
        val serverId = connectedServerId ?: run {
            AppLog.i(TAG, "network: link up (${status.transport}) while connected, but no node recorded")

            return
        }

        // One attempt per link: a different handle always proceeds, the same
        // handle only once the cooldown has passed.
        val now = timeSource()
        val lastHandle = lastRecoveryHandle
        val isDuplicate = lastHandle != null && lastHandle == status.handle
        // Example: a recovery at 100000 and the same handle again at 120000 gives 20000 < 30000,
        // so it is skipped; at 131000 it proceeds.
        val withinCooldown = now - lastRecoveryAt < 30000L

        if (isDuplicate && withinCooldown) {
            AppLog.i(TAG, "network: link up (${status.transport}), recovery for this link is on cooldown")
            return
        }

        // The cheap check first; re-establishing is only needed when egress is gone.
        AppLog.i(TAG, "network: link up (${status.transport}) with a live session — checking egress")

        // The probe runs on the io dispatcher, not on the caller's.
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
            return
        }

        // The cooldown is recorded only once a usable link was found, and it is stamped with the
        // time taken before the probe and the waits.
        lastRecoveryHandle = status.handle
        lastRecoveryAt = now

        AppLog.w(TAG, "network: link up but egress dead — re-establishing on $serverId")

        egressMonitorJob?.cancel()

        // Reconnect on the protocol the session was running.
        onMidSessionStall(serverId, connectedProtocol ?: "awg")
    }

    /**
     * Maps an error to an error key; an offline or unvalidated network takes
     * precedence over the error itself.
     */
    private fun networkErrorKey(error: Throwable): ErrorKey {
        val status = dependencies.networkMonitor.current()
        // Offline is checked before unvalidated, so a network that is both is reported as
        // unavailable.
        return when {
            !status.online -> ErrorKey.NETWORK_UNAVAILABLE
            !status.validated -> ErrorKey.NETWORK_RESTRICTED
            // When the network is online and validated, an IO failure is still reported as
            // restricted and is not passed to toErrorKey.
            error is IOException -> ErrorKey.NETWORK_RESTRICTED
            else -> error.toErrorKey()
        }
    }

    /**
     * Status key for a failure, based on the current network: a network
     * problem when offline or unvalidated, otherwise a refresh failure.
     */
    private fun networkStatusKey(): StatusKey {
        val status = dependencies.networkMonitor.current()
        return when {
            !status.online -> StatusKey.NETWORK_UNAVAILABLE
            !status.validated -> StatusKey.NETWORK_RESTRICTED
            else -> StatusKey.REFRESH_FAILED
        }
    }

    internal companion object {
        private const val TAG = "AlriNorConnect"
    }
}
