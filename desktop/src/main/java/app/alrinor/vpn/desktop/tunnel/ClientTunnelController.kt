package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.desktop.service.TunnelControlClient
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.tunnel.LocalNetworkRoutes
import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.tunnel.TunnelKeyPair
import app.alrinor.vpn.tunnel.TunnelStats

/**
 * The desktop [TunnelController]: a thin proxy that drives the `vpnd`
 * service. The actual tunnel is owned by the service; this process holds no
 * tunnel state of its own.
 *
 * [protocol] picks which engine the service runs. [client] is the service
 * client; if the service refuses the connect, [start] throws with its error.
 */
class ClientTunnelController(
    private val protocol: String,
    private val client: TunnelControlClient,
    private val livenessPollMillis: Long = LIVENESS_POLL_MS,
    private val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    private val onRoutesChanged: () -> Unit = {},
) : TunnelController {

    // No OS permission is ever needed on desktop: elevation lives in the
    // `vpnd` service.
    override fun needsPermission(): Boolean = false

    // Routing options are remembered here and handed to the service on the
    // next connect, alongside the config.
    @Volatile private var localNetworkAccess: Boolean = false
    @Volatile private var routingMode: RoutingMode = RoutingMode.FULL
    @Volatile private var domainBypassRoutes: List<String> = emptyList()

    override fun setLocalNetworkAccess(enabled: Boolean) { localNetworkAccess = enabled }
    override fun setRoutingMode(mode: RoutingMode) { routingMode = mode }
    override fun setDomainBypassRoutes(routes: List<LocalNetworkRoutes.Cidr>) {
        domainBypassRoutes = routes.map { it.toString() }
    }

    /** The transport key pair, generated locally. Throws for any protocol but AWG. */
    override fun generateKeyPair(): TunnelKeyPair = when (protocol) {
        PROTOCOL_AWG ->
            app.alrinor.vpn.desktop.tunnel.X25519KeyPair.generate()
        else -> throw UnsupportedOperationException(
            "XRay transport does not use a client WireGuard key pair.",
        )
    }

    // Routing options are read only here, so setter calls made while connected take effect on the
    // next start.
    override fun start(configText: String, split: SplitTunnelConfig) {
        // `vpnd` reports lifecycle errors in-band; surface them as a thrown
        // IllegalStateException so the UI flips to "error" state.
        val response = client.connect(
            protocol, configText, localNetworkAccess, routingMode, domainBypassRoutes,
        )
        if (!response.ok) {
            // An absent error text falls back to a fixed code.
            throw IllegalStateException(response.error ?: "tunnel_start_failed")
        }
        // The routes just changed — let the listener re-check them.
        onRoutesChanged()
        // A fresh connection is up: let verdicts flow again.
        lastOrderedStopAt = 0L
    }

    override fun stop() {
        // Record the ordered disconnect FIRST so the liveness watcher, which
        // samples status right after the engine goes down, sees it is ours.
        lastOrderedStopAt = System.currentTimeMillis()
        // If disconnect throws, the first stamp still covers the watcher, but the route re-check
        // and the second stamp are skipped.
        client.disconnect()
        // The default route moved off the tunnel — force one re-check.
        onRoutesChanged()
        // Re-stamp once the disconnect has returned, so the grace window
        // starts after the service has torn the tunnel down.
        lastOrderedStopAt = System.currentTimeMillis()
    }

    /** Is the service running this controller's [protocol]? — for the UI sync. */
    override fun isActive(): Boolean {
        // Status errors are not caught here and reach the caller.
        val status = client.status()
        return status.active && status.protocol == protocol
    }

    override fun stats(): TunnelStats? {
        val status = client.status()
        // Null also when the service runs a different protocol, not just when it is idle.
        if (!status.active || status.protocol != protocol) return null
        return TunnelStats(
            rxBytes = status.rxBytes,
            txBytes = status.txBytes,
            lastHandshakeEpochMillis = status.lastHandshakeMs,
            isRunning = true,
        )
    }

    /**
     * Asks the service to repoint the running AWG engine at another
     * endpoint; `false` on any failure. Non-AWG controllers return `false`
     * without calling the service.
     */
    override fun switchEndpoint(endpoint: String): Boolean {
        if (protocol != PROTOCOL_AWG) return false
        // Any exception from the service becomes false.
        return runCatching { client.switchEndpoint(endpoint).ok }.getOrDefault(false)
    }

    // Asks the service for a fresh handshake; false on failure or for
    // non-AWG controllers.
    override fun requestHandshake(): Boolean {
        if (protocol != PROTOCOL_AWG) return false
        return runCatching { client.requestHandshake().ok }.getOrDefault(false)
    }

    @Volatile private var unexpectedStopListener: (() -> Unit)? = null
    // Zero means no grace, because the elapsed time since zero always exceeds the window.
    @Volatile private var lastOrderedStopAt = 0L
    private val watcherLock = Any()
    private var watcherStarted = false

    override fun setOnUnexpectedStop(listener: (() -> Unit)?) {
        unexpectedStopListener = listener
        if (listener != null) watchLiveness()
    }

    /**
     * Infers unexpected tunnel death from the service status alone: the
     * transport is dead once the status stops being "ours", unless the drop
     * is preceded by our own [stop]. A missing/unreachable service falls
     * into the same branch — dead is dead, whatever the cause.
     */
    private fun watchLiveness() {
        // At most one watcher thread ever starts; later listeners just replace the volatile field,
        // and clearing the listener does not stop the thread.
        synchronized(watcherLock) {
            if (watcherStarted) return
            watcherStarted = true
        }
        // Two consecutive misses before declaring death: one slow
        // roundtrip must not cry tunnel.
        val poll = livenessPollMillis
        // The daemon flag keeps this poller from holding the JVM open at exit.
        Thread({
            var sawUp = false
            var misses = 0
            while (true) {
                try {
                    // If the sleeper throws, for example on interrupt, the thread ends for good;
                    // watcherStarted stays true, so it is never restarted.
                    sleeper(poll)
                } catch (_: Throwable) {
                    return@Thread
                }
                // A status call that throws, or a reply that is not ok, counts as a miss, so an
                // unreachable service is treated like a dead tunnel.
                val up = runCatching { client.status() }.getOrNull()
                    ?.let { it.ok && it.active && it.protocol == protocol } ?: false
                if (up) { sawUp = true; misses = 0; continue }
                // Misses only accumulate across consecutive polls; any up sample resets them to
                // zero.
                if (++misses < LIVENESS_MISSES) continue
                misses = 0
                // A death is declared only after the tunnel has been seen up at least once, so a
                // tunnel that never came up stays silent.
                if (!sawUp) continue
                // Clearing sawUp makes each death fire the listener once; it re-arms only after a
                // new up sample.
                sawUp = false
                // A status snapshot sampled BEFORE our own disconnect may
                // arrive after the stop sets the grace timestamp — it reports
                // the just-buried tunnel as UP and re-arms sawUp. So the
                // ordered-stop window is kept wider than the poll period:
                // one such snapshot always lands inside it.
                if (System.currentTimeMillis() - lastOrderedStopAt >= orderedStopGraceMillis()) {
                    // A silent death must not leave a connected-looking UI:
                    // hand it to the listener.
                    AppLog.w(TAG, "$protocol engine is gone — the service reports no tunnel; calling the transport dead")
                    // Reached only outside the grace window: with a 2,000 ms poll the window is
                    // 6,000 ms, and with a 500 ms poll it is the 2,000 ms floor.
                    runCatching { unexpectedStopListener?.invoke() }
                        .onFailure { AppLog.e(TAG, "unexpected-stop listener failed", it) }
                }
            }
        }, "tunnel-liveness-$protocol").apply { isDaemon = true }.start()
    }

    override fun isPassingTraffic(): Boolean = super.isPassingTraffic()

    /** How long after an ordered stop the watcher stays silent: three polls, at least the floor. */
    private fun orderedStopGraceMillis(): Long = maxOf(MIN_ORDERED_STOP_GRACE_MS, livenessPollMillis * 3)

    private companion object {
        const val TAG = "ClientTunnel"
        const val PROTOCOL_AWG = "awg"
        const val LIVENESS_POLL_MS = 2_000L
        // Two consecutive missing samples before "dead" — one slow
        // roundtrip must not cry tunnel.
        const val LIVENESS_MISSES = 2
        // Floor of the ordered-stop grace window; the real width is
        // max(this, 3 × poll).
        const val MIN_ORDERED_STOP_GRACE_MS = 2_000L
    }
}
