package app.alrinor.vpn.tunnel

import app.alrinor.vpn.split.SplitTunnelConfig

/**
 * Owns the lifecycle of the active WireGuard/AmneziaWG tunnel.
 *
 * [start] receives a standard WireGuard config text with AmneziaWG
 * obfuscation fields, as rendered by [TunnelConfigBuilder].
 */
interface TunnelController {
    /** True when Android still owes VpnService consent for [start]. */
    fun needsPermission(): Boolean = false

    /** Updates the platform routing policy for subsequently started tunnels. */
    fun setRoutingMode(mode: RoutingMode) {}

    /** Updates the local-network carve-out policy. */
    fun setLocalNetworkAccess(enabled: Boolean) {}

    /** Updates the fetched domain-bypass CIDRs excluded from tunnel routes. */
    fun setDomainBypassRoutes(routes: List<LocalNetworkRoutes.Cidr>) {}

    /** Generates a fresh tunnel keypair. */
    fun generateKeyPair(): TunnelKeyPair

    /** Brings the tunnel up using the rendered config. */
    fun start(configText: String, split: SplitTunnelConfig = SplitTunnelConfig.OFF)

    /** Brings the tunnel down. */
    fun stop()

    /** True while a tunnel is up. */
    fun isActive(): Boolean

    /**
     * Current runtime state, or null when none is available. Callers must
     * gate on `isRunning`.
     */
    fun stats(): TunnelStats? = null

    /** Requests a fresh handshake; false when not supported. */
    fun requestHandshake(): Boolean = false

    /** Changes the peer endpoint of the running tunnel; false when not supported. */
    fun switchEndpoint(endpoint: String): Boolean = false

    /**
     * Whether traffic is demonstrably passing — running backend state plus
     * observed inbound bytes. False with null or zero stats.
     */
    fun isPassingTraffic(): Boolean = stats()?.let { it.isRunning && it.rxBytes > 0 } == true

    /**
     * Registers a listener invoked when the tunnel stops without the app
     * requesting it; null clears it.
     */
    fun setOnUnexpectedStop(listener: (() -> Unit)?) {}
}
