package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ServerAlternative
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.vpn.VpnReportCodes
import kotlinx.coroutines.CoroutineScope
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
    private val _state = MutableStateFlow(UiState())

    /**
     * Emits do not suspend until four events are buffered. With no replay, an event sent while
     * nothing collects is lost.
     */
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 4)

    private var connectedServerId: String? = null
    private var lastSeenAlternatives: List<ServerAlternative> = emptyList()
    private var reprovisionSessionId: String? = null

    private companion object

    fun dismissUpdate() {
        val offer = _state.value.update ?: return
        // A forced update cannot be dismissed, so its offer stays in the state.
        if (offer.available.forced) return
        val versionCode = offer.available.versionCode
        // The offer is cleared at once and the skipped version is written in the background,
        // without waiting for the write.
        scope.launch(dispatchers.io) {
            dependencies.preferences.setSkippedUpdateVersionCode(versionCode)
        }
        _state.update { it.copy(update = null) }
    }

    fun openMaintenanceInfo() {
        val info = _state.value.maintenance?.infoUrl ?: return
        scope.launch { _events.emit(Event.OpenUrl(info)) }
    }

    private enum class RestoreOutcome {
        RESTORED,
        NO_EGRESS,
        NO_TUNNEL,
    }

    private suspend fun restoreTunnelIfNeeded(): RestoreOutcome {
        val protocol = storedProtocolLabel(dependencies.secureStore.readSessionProtocol())
        // Any stored label other than "xray" uses the AWG controller.
        val controller =
            if (protocol == "xray") {
                dependencies.xrayTunnelController
            } else {
                dependencies.awgTunnelController
            }
        // An already active tunnel is not restarted; only its egress is checked.
        if (!controller.isActive) {
            val config = dependencies.secureStore.readTunnelConfig() ?: return RestoreOutcome.NO_TUNNEL
            // Returns NO_TUNNEL instead of asking for VPN permission here.
            if (protocol == "awg" &&
                dependencies.awgTunnelController.needsPermission()
            ) {
                return RestoreOutcome.NO_TUNNEL
            }
            // Only xray gets split tunneling; AWG always starts with it off.
            val split = if (protocol == "xray") resolveSplit() else SplitTunnelConfig.OFF
            val started = runCatching {
                withContext(dispatchers.io) { controller.start(config, split) }
            }.isSuccess
            // A failed start is reported as NO_TUNNEL, the same as missing config.
            if (!started) return RestoreOutcome.NO_TUNNEL
        }
        // NO_EGRESS means the tunnel is up but egress was not confirmed.
        return if (awaitEgress(controller, protocol)) RestoreOutcome.RESTORED else RestoreOutcome.NO_EGRESS
    }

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
                add(Attempt(serverId, deadProtocol))
            }

        AppLog.w(
            "AlriNorConnect",
            "restore: tunnel on $serverId/$deadProtocol has no egress; recovering (reuse session $sessionId)",
        )
        // The protocol label is cleared until a fallback attempt connects.
        _state.update { it.copy(status = StatusKey.PROTOCOL_FALLBACK, protocolLabel = null, restoring = true) }
        lastSeenAlternatives = emptyList()
        // Recovery attempts reuse this session ID.
        reprovisionSessionId = sessionId
        return runCatching { runAttempts(order, mutableSetOf(serverId)) }
            .onSuccess { connected ->
                dependencies.secureStore.saveSession(
                    connected.response.sessionId,
                    connected.response.protocol.toString(),
                    connected.awgPrivateKey,
                    connected.response.sessionExpiresAt,
                )
                // Saved so the next restore can rebuild the tunnel from the new config.
                dependencies.secureStore.saveTunnelConfig(connected.configText)
                _state.update {
                    it.copy(
                        status = StatusKey.CONNECTED,
                        sessionId = connected.response.sessionId,
                        sessionRemainingSeconds = connected.response.sessionExpiresAt?.secondsUntil(),
                        protocolLabel = VpnReportCodes.protocolLabel(connected.response.protocol).uppercase(),
                        connectedServerId = connectedServerId ?: it.selectedServerId,
                        restoring = false,
                        connected = true,
                    )
                }
                startTimer()
                startEgressMonitor(
                    connectedServerId ?: serverId,
                    VpnReportCodes.protocolLabel(connected.response.protocol),
                )
            }
            .onFailure { error ->
                AppLog.e("AlriNorConnect", "restore recovery failed", error)
                // On failure the status stays PROTOCOL_FALLBACK; only the restoring flag is
                // cleared.
                _state.update { it.copy(restoring = false) }
            }
            .isSuccess
    }
}
