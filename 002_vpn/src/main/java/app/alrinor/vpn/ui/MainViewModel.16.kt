package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.api.dto.ServerAlternative
import app.alrinor.vpn.api.dto.XrayTransport
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.tunnel.RussiaDomains
import app.alrinor.vpn.tunnel.SingBoxConfigBuilder
import app.alrinor.vpn.tunnel.TunnelConfigBuilder
import app.alrinor.vpn.tunnel.XrayConfigBuilder
import app.alrinor.vpn.tunnel.XrayTransportChoice
import app.alrinor.vpn.vpn.VpnReportCodes
import java.util.UUID
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

@Suppress("TooManyFunctions")
class MainViewModel(
    private val dependencies: MainDependencies,
    dispatchers: MainDispatchers,
) {

    private val dispatchers: MainDispatchers = dispatchers

    private val _state = MutableStateFlow(UiState())

    private var lastSeenAlternatives: List<ServerAlternative> = emptyList()
    private var lastSeenXrayTransport: XrayTransport? = null
    private var reprovisionSessionId: String? = null
    private var connectedServerId: String? = null

    private companion object

    // Resolves the split-tunnel setup, registers a session with the backend, builds the tunnel
    // config and starts and verifies the tunnel for the chosen protocol.
    private suspend fun attemptConnection(
        serverId: String,
        protocol: String,
        xrayTransport: XrayTransportChoice? = null,
    ): PendingConnection {
        val split = resolveSplit()
        // A fresh key for each attempt, used for the single connect call below.
        val idempotencyKey = UUID.randomUUID().toString()
        val protocolCode = VpnReportCodes.protocolCode(protocol)
        // Every protocol other than "awg" takes this path and asks the backend for "xray", while
        // protocolCode still reflects the original protocol string.
        if (protocol != "awg") {
            val response = connectWithSsvWait(
                serverId,
                "xray",
                publicKey = null,
                idempotencyKey = idempotencyKey,
                previousSessionId = reprovisionSessionId,
            )
            // This runs before the tunnel is started, so the session id, alternatives and server
            // are recorded even if startAndVerify later fails, and the next attempt passes this
            // session as previousSessionId.
            onBackendConnected(serverId, protocolCode, response)
            // Read once so both list lookups and the config builder use the same routing mode.
            val state = _state.value
            // Direct-route lists are only needed in smart routing mode.
            val russiaDirectIps = if (state.routingMode == RoutingMode.SMART) {
                withContext(dispatchers.io) { dependencies.russiaDirectIps }
            } else {
                emptyList()
            }
            val smartDirectDomains = if (state.routingMode == RoutingMode.SMART) {
                withContext(dispatchers.io) { dependencies.russiaDirectDomains }
            } else {
                RussiaDomains.EMPTY
            }
            val bypassDomains = dependencies.userDomainRules.bypass
            val config = if (dependencies.useXrayCoreEngine) {
                XrayConfigBuilder.build(
                    response = response,
                    mode = state.routingMode,
                    directIps = russiaDirectIps,
                    fingerprintOverride = dependencies.xrayFingerprintOverride,
                    blockQuic = dependencies.xrayBlockQuic,
                    smartDirectDomains = smartDirectDomains,
                    proxyDomains = bypassDomains,
                    xrayTransport = xrayTransport,
                )
            } else {
                SingBoxConfigBuilder.build(
                    response = response,
                    mode = state.routingMode,
                    russiaDirectIps = russiaDirectIps,
                    tunAddress = dependencies.tunAddressProvider.current(),
                    proxyDomains = bypassDomains,
                    splitTunnel = if (dependencies.perAppSplitInConfig) split else SplitTunnelConfig.OFF,
                    smartDirectDomains = smartDirectDomains,
                    activeTransport = xrayTransport,
                )
            }
            startAndVerify(serverId, "xray", protocolCode, response) {
                withContext(dispatchers.io) { configureTunnel(config, split) }
                dependencies.xrayTunnelController
            }
            // There is no private key to keep on this path, so that slot is null.
            return PendingConnection(response, null, config)
        }
        // The key pair is generated on the device and only the public key is sent to the backend;
        // the private key goes into the local config and the returned PendingConnection.
        val keys = withContext(dispatchers.io) { dependencies.awgTunnelController.generateKeyPair() }
        val response = connectWithSsvWait(
            serverId,
            "awg",
            keys.publicKey,
            idempotencyKey = idempotencyKey,
            previousSessionId = reprovisionSessionId,
        )
        onBackendConnected(serverId, protocolCode, response)
        val config = TunnelConfigBuilder.build(response, keys.privateKey, split)
        startAndVerify(serverId, "awg", protocolCode, response) {
            withContext(dispatchers.io) { configureTunnel(config, split) }
            dependencies.awgTunnelController
        }
        return PendingConnection(response, keys.privateKey, config)
    }

    /**
     * Stores what a later reconnect or reprovision needs from the latest backend reply.
     */
    private fun onBackendConnected(serverId: String, protocolCode: Int, response: ConnectResponse) {
        lastSeenAlternatives = response.alternatives
        lastSeenXrayTransport = response.xray
        connectedServerId = serverId
        reprovisionSessionId = response.sessionId
        emitReport(serverId, protocolCode, 0, 0)
    }
}
