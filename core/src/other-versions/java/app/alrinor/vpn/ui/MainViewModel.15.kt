package app.alrinor.vpn.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.alrinor.vpn.api.dto.ServerAlternative
import app.alrinor.vpn.api.dto.XrayTransport
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.XrayTransportChoice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

// Connection flow: retrying the connect request on I/O failures, and walking through the
// queue of connection attempts with protocol fallback and alternative servers.
class MainViewModel(
    private val app: Application,
    dependencies: MainDependencies? = null
) : AndroidViewModel(app) {

    /** All external collaborators bundled so they can be faked in tests. */
    val dependencies = dependencies
        ?: MainDependencies.production(app) { s -> _state.value = s }

    /** Coroutine contexts used for background work. */
    val dispatchers = MainDispatchers()

    internal val _state = MutableStateFlow(UiState())

    /**
     * Last advertised Xray transport set; consulted during fallback so the retry list only
     * contains advertised transports.
     */
    private var lastSeenXrayTransport: XrayTransport? = null
    private var lastSeenAlternatives: List<ServerAlternative> = emptyList()
    private var reprovisionSessionId: String? = null

    private companion object {
        private const val MAX_ATTEMPTS = 4
    }

    /**
     * Connect with up to 3 attempts, 1s apart, retrying only on plain IOException
     * (DNS/connection reset/timeout); any other error propagates. Every attempt reuses
     * the same [idempotencyKey].
     *
     * `previousSessionId` is forwarded to the repository unchanged.
     */
    private suspend fun connectOnceWithIoRetry(
        serverId: String, protocol: String, publicKey: String, idempotencyKey: String, previousSessionId: String?,
    ): app.alrinor.vpn.vpn.ConnectResult {
        var lastError: java.io.IOException? = null
        repeat(3) { ioAttempt ->
            try {
                // repeat is inline, so this return leaves the whole function on the first success.
                return withContext(dispatchers.io) {
                    dependencies.vpnRepository.connect(serverId, protocol, publicKey, idempotencyKey = idempotencyKey, previousSessionId = previousSessionId)
                }
            } catch (e: java.io.IOException) {
                lastError = e
                AppLog.w("AlriNorConnect", "connect POST io failure (io attempt ${ioAttempt + 1}/3); retrying with same idempotency key", e)
                kotlinx.coroutines.delay(1000L)
            }
        }
        // Only reached after three IOExceptions, so lastError is always set here.
        throw lastError ?: IllegalStateException("connect_io_failed")
    }

    /**
     * Tries the preferred protocol on [serverId] first, then the other one; further
     * fallbacks (Xray transports, alternative servers) are added by [runAttempts] as
     * attempts fail.
     */
    private suspend fun connectWithFallback(serverId: String, preferredProtocolRaw: String): PendingConnection {
        // Any value other than "xray" is treated as "awg", e.g. "wireguard" becomes "awg".
        val preferredProtocol = if (preferredProtocolRaw == "xray") "xray" else "awg"
        val alternateProtocol = if (preferredProtocol == "xray") "awg" else "xray"
        // Queue protocol attempts on this server first.
        val queue = ArrayDeque<Attempt>().apply {
            add(Attempt(serverId, preferredProtocol))
            add(Attempt(serverId, alternateProtocol))
        }
        // Cleared so that only alternatives, transports and session ids seen during this run drive
        // its fallbacks.
        lastSeenAlternatives = emptyList()
        lastSeenXrayTransport = null
        reprovisionSessionId = null

        // The starting server is seeded so that it counts toward MAX_ATTEMPTS and is never queued
        // again as an alternative.
        return runAttempts(queue, mutableSetOf(serverId))
    }

    /**
     * Drain [queue], attempting one server per step, adding follow-ups from
     * [lastSeenAlternatives] after each failure. Returns the first success; throws the last failure.
     */
    private suspend fun runAttempts(queue: ArrayDeque<Attempt>, seeded: MutableSet<String>): PendingConnection {
        var lastError: Throwable? = null
        // Xray transport labels already tried in this run.
        val attemptedXrayTransports = LinkedHashSet<String>()
        while (queue.isNotEmpty()) {
            val attempt = queue.removeFirst()
            // Serial attempts must not leave a previous xray/AWG egress route installed.
            teardownTunnels()
            val attemptError = try {
                return attemptConnection(attempt.serverId, attempt.protocol, attempt.transport)
            } catch (e: Throwable) {
                e
            }
            AppLog.w("AlriNorConnect", "attempt ${attempt.serverId}/${attempt.protocol} failed: ${attemptError.message}")
            lastError = attemptError
            // An error that disallows fallback ends the run at once and skips everything still
            // queued.
            if (!allowsFallback(attemptError)) throw attemptError
            if (attempt.protocol == "xray") {
                val advertisedTransports = lastSeenXrayTransport?.let { XrayTransportChoice.allOf(it) }.orEmpty()
                // An attempt with no explicit transport counts as the first advertised one, so
                // that transport is not queued again.
                val attemptedTransport = attempt.transport?.label ?: advertisedTransports.firstOrNull()?.label
                attemptedTransport?.let(attemptedXrayTransports::add)
                // Put transport retries immediately after the failed attempt.
                for (transport in advertisedTransports.reversed()) {
                    // Labels are shared across servers in this run, so a label tried on one server
                    // is not queued for another.
                    if (attemptedXrayTransports.add(transport.label)) queue.addFirst(attempt.copy(transport = transport))
                }
            }
            // Add alternative servers on failure, up to MAX_ATTEMPTS distinct nodes.
            for (alt in lastSeenAlternatives) {
                // Limits a run to 4 distinct servers including the first, so at most 3
                // alternatives.
                if (seeded.size >= MAX_ATTEMPTS) break
                if (seeded.add(alt.serverId)) {
                    // Protocol code 1 means xray, and any other code means awg.
                    val altProto = if (alt.protocol == 1) "xray" else "awg"
                    queue.add(Attempt(alt.serverId, altProto))
                }
            }
            if (queue.isNotEmpty()) _state.update { it.copy(status = StatusKey.PROTOCOL_FALLBACK, connectionError = null) }
        }
        // With an initially empty queue, no attempt runs and this throws node_unavailable.
        throw lastError ?: IllegalStateException("node_unavailable")
    }
}
