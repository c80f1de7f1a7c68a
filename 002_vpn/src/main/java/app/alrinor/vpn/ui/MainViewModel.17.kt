package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.TunnelController
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class MainViewModel(
    private val dependencies: MainDependencies,
    private val dispatchers: MainDispatchers
) {
    private suspend fun startAndVerify(
        serverId: String,
        protocol: String,
        protocolCode: Int,
        response: ConnectResponse,
        starter: suspend () -> TunnelController
    ) {
        val controller = try {
            starter()
        } catch (error: Throwable) {
            teardownTunnels()
            withContext(dispatchers.io) {
                // runCatching swallows disconnect failures so the report and the rethrow below
                // still happen.
                runCatching { dependencies.vpnRepository.disconnect(response.sessionId) }
            }
            emitReport(serverId, protocolCode, 1, 1, message = error.message)
            // UnsupportedOperationException is rethrown unchanged; any other error becomes tunnel_start_failed.
            throw if (error is UnsupportedOperationException) error else IllegalStateException("tunnel_start_failed")
        }
        val egressOk = awaitEgress(controller, protocol)
        // Null when no snapshot is available; the report then carries no byte count.
        val bytes = withContext(dispatchers.io) { controller.snapshotStats()?.totalBytes }
        emitReport(serverId, protocolCode, 3, if (egressOk) 0 else 2, bytes = bytes)
        if (egressOk) return

        // No verified egress: treat as a failed path and let the fallback chain advance.
        AppLog.w("AlriNorConnect", "watchdog: no egress on $serverId/$protocol; tearing down for fallback")
        teardownTunnels()
        withContext(dispatchers.io) {
            runCatching { dependencies.vpnRepository.disconnect(response.sessionId) }
        }
        throw IllegalStateException("traffic_stalled")
    }

    private suspend fun awaitEgress(controller: TunnelController, protocol: String): Boolean {
        // Stage 1: the tunnel must come up (running, and for non-xray protocols a completed handshake).
        if (!awaitTunnelLive(controller, protocol)) return false
        // Stage 2: probe real egress through the tunnel.
        return probeEgress()
    }

    private suspend fun awaitTunnelLive(controller: TunnelController, protocol: String): Boolean {
        // Polls at most 8 times, 1 s apart, so the tunnel gets about 8 s to come up; a null
        // snapshot only skips that poll.
        repeat(8) {
            delay(1_000)
            val stats = withContext(dispatchers.io) { controller.snapshotStats() } ?: return@repeat
            // A stopped tunnel fails at once instead of waiting out the remaining polls.
            if (!stats.isRunning) return false
            if (protocol == "xray") return true // xray: a running tunnel counts as live
            // A missing handshake time counts as 0, meaning no handshake yet.
            if ((stats.lastHandshakeEpochMillis ?: 0L) > 0L) return true
        }
        return false
    }

    private companion object
}
