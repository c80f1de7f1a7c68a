package app.alrinor.vpn.ui

import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.split.SplitTunnelMode
import java.io.IOException
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(
    private val dependencies: MainDependencies,
    private val dispatchers: MainDispatchers,
    private val scope: CoroutineScope,
) {
    private companion object

    private val _state = MutableStateFlow(UiState())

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
        scope.launch(dispatchers.io) {
            dependencies.vpnRepository.reportOutcome(
                serverId = serverId,
                protocolCode = protocolCode,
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

    private suspend fun resolveSplit(): SplitTunnelConfig {
        val state = _state.value
        val mode = state.splitMode
        val packages = state.splitPackages
        // OFF mode or an empty package list returns OFF without querying installed apps.
        if (mode == SplitTunnelMode.OFF || packages.isEmpty()) return SplitTunnelConfig.OFF

        val installed = withContext(dispatchers.io) {
            dependencies.installedApps.retainInstalled(packages)
        }
        val effective = when (mode) {
            // In EXCLUDE mode this app's own id is always removed from the list, so it is never
            // excluded from the tunnel; INCLUDE keeps it if listed.
            SplitTunnelMode.EXCLUDE -> installed - dependencies.ownAppId
            else -> installed
        }
        // If no listed package is still installed (or the own app was the only one excluded), this
        // falls back to OFF rather than passing an empty list.
        if (effective.isEmpty()) return SplitTunnelConfig.OFF
        return SplitTunnelConfig(mode, effective)
    }

    /**
     * Any failure, including the token lookup, is swallowed.
     */
    private suspend fun revokePushToken() {
        runCatching {
            val token = dependencies.pushTokenProvider.currentToken()
            dependencies.pushRepository.delete(token)
        }
    }

    private suspend fun registerPushToken() {
        runCatching {
            val token = dependencies.pushTokenProvider.currentToken()
            // Only the registration runs on the IO dispatcher; the token lookup stays on the
            // caller's.
            withContext(dispatchers.io) {
                dependencies.pushRepository.register(token)
            }
        }
    }

    /**
     * Parses an ISO offset date-time; a past time or an unparseable string gives 0. Example: a
     * target 90 s ahead of now in UTC gives 90.
     */
    private fun String.secondsUntil(): Int =
        runCatching {
            val target = OffsetDateTime.parse(this)
            val now = OffsetDateTime.now(ZoneOffset.UTC)
            (target.toEpochSecond() - now.toEpochSecond()).coerceAtLeast(0L).toInt()
        }.getOrDefault(0)

    /**
     * Matches the exact message; a null or unlisted message gives GENERIC.
     */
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
            else -> ErrorKey.GENERIC
        }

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

}
