package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.tunnel.AwgEndpoints
import app.alrinor.vpn.tunnel.LocalNetworkPlan
import app.alrinor.vpn.tunnel.LocalNetworkRoutes
import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.tunnel.TunnelKeyPair
import app.alrinor.vpn.tunnel.TunnelStats

/**
 * Desktop-side [TunnelController] for AmneziaWG (Windows core). Spawns the
 * userspace `amneziawg` engine, drives it through its UAPI channel, and routes
 * traffic via the OS.
 *
 * Interface address, DNS, the endpoint bypass and routes are applied with OS tools.
 */
class DesktopAwgTunnelController : TunnelController, NodeEndpointAware {

    override fun needsPermission(): Boolean = false

    private val supervisor = ProcessSupervisor(name = "amneziawg")
    @Volatile private var active = false
    @Volatile private var endpointIp: String? = null
    override fun nodeEndpointAddress(): String? = endpointIp
    @Volatile private var endpointRoute: WindowsNetwork.HostRoute? = null

    /** The node `"host:port"` the tunnel was started with — see [switchEndpoint]. */
    @Volatile private var peerEndpoint: String? = null
    /** The peer public key `peerEndpoint` belongs to, hex, reused as the set's matcher. */
    @Volatile private var peerKeyHex: String? = null

    @Volatile private var localNetworkAccess = false

    /** Asks the engine for a fresh handshake over UAPI; see [requestHandshake]. */
    private val handshake = AwgHandshakeRequester(tag = "DesktopAwg")

    /** Serialises the two teardown paths; see [TeardownGate]. */
    private val teardown = TeardownGate()

    /**
     * The adapter's live Windows alias — re-matched on each start because Windows
     * may hand out a numbered name. Instance property, written by each start and
     * read by stop.
     */
    @Volatile private var adapterAlias: String = IFACE

    /** The mode the next tunnel is built for — read at [start]. */
    @Volatile private var routingMode: RoutingMode = RoutingMode.FULL

    /** Prefixes captured for local-network access, for symmetric removal. */
    @Volatile private var capturedPrefixes: List<String> = emptyList()

    /** Off-tunnel bypass routes for the live tunnel, for symmetric removal. */
    @Volatile private var bypassPrefixes: List<LocalNetworkRoutes.Cidr> = emptyList()

    /** Domain exclusions routed off the tunnel. */
    @Volatile private var domainBypassRoutes: List<LocalNetworkRoutes.Cidr> = emptyList()

    override fun setRoutingMode(mode: RoutingMode) { routingMode = mode }
    override fun setLocalNetworkAccess(enabled: Boolean) { localNetworkAccess = enabled }

    /** Compiled per start, so a rule added mid-session lands on the next connect. */
    override fun setDomainBypassRoutes(routes: List<LocalNetworkRoutes.Cidr>) { domainBypassRoutes = routes }

    override fun generateKeyPair(): TunnelKeyPair = X25519KeyPair.generate()

    override fun start(configText: String, split: SplitTunnelConfig) {
        val budget = Budget()
        teardown.starting()
        // Parsing comes first, so a malformed config throws before any adapter is swept or the
        // engine is spawned.
        val setup = AwgUapi.fromWgQuick(configText)
        // An IPv6 literal endpoint needs no lookup; it is handed to the DNS guard below.
        val endpointV6 = NodeIpv6.literal(setup.endpointHostPort)
        // Resolve the endpoint before the tunnel's routes and DNS exist.
        val nodeIp = if (WindowsNetwork.applyNetwork && endpointV6 == null)
            WindowsNetwork.resolveHost(setup.endpointHostPort) else null
        budget.mark("resolve")
        val physical = if (WindowsNetwork.applyNetwork) WindowsNetwork.physicalLink() else null
        budget.mark("uplink")
        // Reset before the adapter wait, so a start that fails there leaves stop aiming at the
        // requested name rather than an older numbered alias.
        adapterAlias = IFACE
        // Clear adapters a previous session left behind before spawning the engine.
        WindowsWintun.sweepOrphanedAdapters("before starting amneziawg")
        // A leftover adapter must not fool [WindowsNetwork.waitForAdapter]
        // into configuring a dying interface this boot.
        val staleAdapters = WindowsWintun.removeLeftoverAdapters(IFACE, "before starting amneziawg")
        supervisor.start(
            exe = NativeBinaries.ensure(NativeBinaries.amneziawg),
            args = listOf(IFACE),
            env = AwgDaemon.env,
        )
        budget.mark("spawn")
        configureOverPipe(setup.uapiSet)
        budget.mark("uapi")
        // Kept for [switchEndpoint] and [requestHandshake].
        peerEndpoint = setup.endpointHostPort
        // These are stored before the applyNetwork branch, so endpoint switches and handshakes
        // also work in engine-only mode.
        peerKeyHex = setup.peerPublicKeyHex

        // Without network apply only the engine, adapter and UAPI are brought up.
        if (!WindowsNetwork.applyNetwork) {
            AppLog.i(TAG, "routing skipped (ALRINOR_TUNNEL_APPLY_NETWORK=false) — engine+adapter+UAPI only")
            active = true
            AppLog.i(TAG, "start took ${budget.total()}ms:$budget")
            return
        }
        // This is null for an IPv6 literal endpoint, and it is cleared again in cleanUp.
        endpointIp = nodeIp

        val alias = WindowsNetwork.waitForAdapter(IFACE, ignoreGuids = staleAdapters)?.alias
            ?: throw IllegalStateException("awg_adapter_did_not_appear iface=$IFACE")
        // Use the live alias for the rest — it differs from IFACE when Windows
        // numbered this boot's adapter.
        adapterAlias = alias
        budget.mark("adapter")
        WindowsNetwork.setAdapterAddress(alias, setup.address)
        WindowsNetwork.setAdapterMtu(alias, setup.mtu)

        // Pin the node's host route to the physical uplink so tunnel traffic
        // does not loop back into the tunnel.
        nodeIp?.let {
            // The bypass is added and recorded only when both the node address and an uplink
            // snapshot exist. removeOwnEndpointBypass requires the same pair.
            if (physical != null) {
                WindowsNetwork.addEndpointBypass(it, physical.hostRoute)
                // This is recorded after addEndpointBypass returns. If that throws, stop does not
                // try to remove the route.
                endpointRoute = physical.hostRoute
            }
        }
        budget.mark("address+bypass")

        // Test routes replace the full-tunnel setup; DNS is left alone.
        if (WindowsNetwork.testRoutes.isNotEmpty()) {
            // This path skips adapter DNS, the DNS guard, bypass routes, full-tunnel routes and
            // the local capture. cleanUp's removal of the empty prefix lists is then a no-op.
            WindowsNetwork.addTestRoutes(alias, WindowsNetwork.testRoutes)
            budget.mark("testRoutes")
            active = true
            AppLog.i(TAG, "start took ${budget.total()}ms:$budget")
            return
        }

        WindowsNetwork.setAdapterDns(alias, setup.dnsServers)

        // Restrict DNS to the tunnel's resolvers.
        val dns = setup.dnsServers.mapNotNull { LocalNetworkRoutes.parse(it) }
        WindowsDnsGuard.install(dns, exemptIpv6 = endpointV6)
        budget.mark("dns")

        // Reserved addresses and domain excludes pinned off-tunnel before the
        // full-tunnel routes go in.
        applyBypassRoutes(setup, physical)
        budget.mark("smart")

        WindowsNetwork.addFullTunnelRoutes(alias)
        budget.mark("fullTunnel")

        applyLocalNetworkAccess(setup, physical)
        budget.mark("localNetwork")
        active = true
        AppLog.i(TAG, "start took ${budget.total()}ms:$budget")
    }

    /**
     * Pin every reserved tunnel/resolver address, the domain excludes and, with
     * local network access on, the uplink's own networks to the physical uplink.
     * Full mode does this only when there is a domain or local route to pin.
     */
    private fun applyBypassRoutes(setup: AwgSetup, physical: WindowsNetwork.PhysicalLink?) {
        // Reset first, so an early return below leaves nothing from a previous session for cleanUp
        // to remove.
        bypassPrefixes = emptyList()
        val smart = routingMode == RoutingMode.SMART
        val upstream = if (localNetworkAccess) {
            LocalNetworkRoutes.upstreamRoutes(
                links = physical?.addresses ?: emptyList(),
                reserved = reservedFor(setup),
            )
        } else {
            emptyList()
        }
        // upstream is empty when local network access is off, so only the domain excludes remain.
        val domains = domainBypassRoutes + upstream
        // FULL mode with no domain or local routes adds nothing, and bypassPrefixes stays empty.
        if (!smart && domains.isEmpty()) return
        if (physical == null) {
            AppLog.w(TAG, "bypass: no physical uplink snapshot, staying a full tunnel")
            return
        }
        bypassPrefixes = WindowsSmartBypass.apply(
            reserved = reservedFor(setup),
            link = physical,
            smartMode = smart,
            domainRoutes = domains,
        )
    }

    /** The tunnel address and DNS servers of [setup] as CIDRs. */
    private fun reservedFor(setup: AwgSetup): List<LocalNetworkRoutes.Cidr> =
        (listOf(setup.address) + setup.dnsServers).mapNotNull(LocalNetworkRoutes::parse)

    /** The uplink's gateway as a CIDR, if it has a usable one. */
    private fun ownNextHops(physical: WindowsNetwork.PhysicalLink?): List<LocalNetworkRoutes.Cidr> =
        physical
            ?.nextHop
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it != "0.0.0.0" }
            ?.let { LocalNetworkRoutes.parse(it) }
            ?.let(::listOf)
            ?: emptyList()

    private fun applyLocalNetworkAccess(setup: AwgSetup, physical: WindowsNetwork.PhysicalLink?) {
        // With no uplink snapshot there are no link networks to select from.
        val links = physical?.addresses ?: emptyList()
        val plan = LocalNetworkPlan(
            LocalNetworkRoutes.select(links, reservedFor(setup)),
            localNetworkAccess,
            ownNextHops(physical),
        )
        plan.selection.skipped.forEach {
            AppLog.w(TAG, "local network: not touching ${it.cidr} (${it.reason})")
        }
        // ifEmpty prints "none" rather than an empty keep list.
        AppLog.i(TAG, "local network access=${localNetworkAccess} subnets=${plan.selection.linkNetworks.joinToString()} keep=${plan.nextHops.joinToString().ifEmpty { "none" }}")
        // Remember exactly what we carved so stop can remove exactly that.
        capturedPrefixes = plan.capture.map(LocalNetworkRoutes.Cidr::toString)
        // The capture is added on the live alias. Removal needs only the stored prefixes.
        WindowsNetwork.addLocalNetworkCapture(adapterAlias, capturedPrefixes)
    }

    /**
     * Writes the UAPI config and confirms `errno=0`. The engine may not have
     * opened its UAPI channel right after spawn, so the transaction is retried.
     */
    private fun configureOverPipe(uapiSet: String) {
        val channel = UapiChannel.forInterface(IFACE)
        var lastError: Throwable? = null
        repeat(PIPE_ATTEMPTS) {
            runCatching { channel.transact(uapiSet) }
                .onSuccess { response ->
                    if (response.contains("errno=0")) return
                    lastError = IllegalStateException("UAPI set rejected: ${response.take(200)}")
                }
                .onFailure { lastError = it }
            // The sleep also follows the last failed attempt, so a total failure costs the full 25
            // × 150 ms = 3.75 s before the throw.
            Thread.sleep(PIPE_RETRY_MS)
        }
        // Only the last attempt's failure is kept as the cause. Earlier errors are overwritten.
        throw IllegalStateException("AWG UAPI configure failed", lastError)
    }

    override fun stop() {
        val budget = Budget()
        // The elapsed time is logged only when the gate reports that this call ran cleanUp. Either
        // way, active is cleared below.
        if (teardown.stop { cleanUp(budget) }) {
            AppLog.i(TAG, "stop took ${budget.total()}ms:$budget")
        }
        active = false
    }

    private fun cleanUp(budget: Budget) {
        if (WindowsNetwork.applyNetwork) {
            WindowsDnsGuard.remove()
            budget.mark("dns")

            WindowsNetwork.removeFullTunnelRoutes(adapterAlias)
            WindowsNetwork.removeLocalNetworkCapture(capturedPrefixes)
            // The list is cleared after removal, so a repeated cleanUp does not remove the same
            // prefixes again.
            capturedPrefixes = emptyList()
            budget.mark("routes")
            WindowsSmartBypass.remove(bypassPrefixes)
            bypassPrefixes = emptyList()
            budget.mark("smart")
            // This reads the current test route list, the same one start applied.
            if (WindowsNetwork.testRoutes.isNotEmpty()) {
                WindowsNetwork.removeTestRoutes(WindowsNetwork.testRoutes)
            }
            removeOwnEndpointBypass()
            budget.mark("bypass")
        }
        // Session state is cleared before the engine stops, so a later start begins from the
        // requested adapter name.
        endpointIp = null
        endpointRoute = null
        peerEndpoint = null
        peerKeyHex = null
        adapterAlias = IFACE
        supervisor.stop()
        budget.mark("engine")
        // Clean up adapters left over once the engine has exited.
        WindowsWintun.sweepAfterEngineExit("after stopping amneziawg")
        budget.mark("sweep")
        WindowsWintun.removeLeftoverAdapters(IFACE, "after stopping amneziawg")
        budget.mark("leftover")
    }

    /**
     * Removes the `/32` endpoint host route this process added, scoped to our
     * own interface and gateway. Safe to call when no bypass was applied — it
     * no-ops on a null endpoint/route and logs teardown failures.
     */
    private fun removeOwnEndpointBypass() {
        val node = endpointIp ?: return
        val route = endpointRoute ?: return
        val next = route.nextHop.trim()
        if (next.isEmpty() || next == "0.0.0.0") return
        runCatching { WindowsIpForward.removeEndpointBypass(node, route.ifIndex, next) }
            .onSuccess { removed ->
                if (removed) AppLog.i(TAG, "endpoint bypass removed: $node via $next if ${route.ifIndex}")
            }
            .onFailure { AppLog.w(TAG, "endpoint bypass teardown failed: ${it.javaClass.simpleName}") }
    }

    /**
     * This needs both the flag and a live engine process. If the engine dies after start,
     * switchEndpoint, requestHandshake and stats all act as if stopped.
     */
    override fun isActive(): Boolean =
        active && supervisor.isAlive

    /**
     * Moves the live peer to [endpoint] through the engine's own UAPI — the
     * process keeps its keys, its adapter and every route.
     *
     * Only a same-host port switch qualifies, since the endpoint host route
     * stays where it points. UAPI matches a peer by public key, so the existing
     * key is restated verbatim.
     */
    override fun switchEndpoint(endpoint: String): Boolean {
        if (!isActive()) return false
        val from = peerEndpoint ?: return false
        val peerKey = peerKeyHex?.takeIf { it.isNotEmpty() } ?: return false
        if (!AwgEndpoints.isValid(endpoint) || AwgEndpoints.hostOf(endpoint) != AwgEndpoints.hostOf(from)) return false

        val response = runCatching {
            UapiChannel.forInterface(IFACE).transact(AwgUapi.endpointSet(peerKey, endpoint))
        }.onFailure { AppLog.w(TAG, "switchEndpoint: UAPI set failed: ${it.javaClass.simpleName}") }.getOrElse { return false }
        if (!response.contains("errno=0")) {
            AppLog.w(TAG, "switchEndpoint: UAPI refused the endpoint: ${response.take(80).trim()}")
            return false
        }
        // This is updated only after errno=0, so a refused switch leaves the recorded endpoint
        // matching what the engine still uses.
        peerEndpoint = endpoint
        AppLog.i(TAG, "switchEndpoint: peer moved to port ${AwgEndpoints.portOf(endpoint)}")
        return true
    }

    /** See [TunnelController.requestHandshake]. */
    override fun requestHandshake(): Boolean {
        if (!isActive()) return false
        val peerKey = peerKeyHex?.takeIf { it.isNotEmpty() } ?: return false
        return handshake.request(UapiChannel.forInterface(IFACE), peerKey)
    }


    override fun stats(): TunnelStats? {
        if (!isActive()) return null
        return runCatching {
            // A UAPI get request is "get=1" ended by an empty line. The reply carries the counters
            // AwgStats parses.
            AwgStats.parse(UapiChannel.forInterface(IFACE).transact("get=1\n\n"))
        }.onFailure { AppLog.w(TAG, "AWG stats read failed", it) }
            // Not null: null means inactive. The counters stay blank.
            .getOrElse { TunnelStats(rxBytes = 0, txBytes = 0, lastHandshakeEpochMillis = null, isRunning = true) }
    }

    companion object {
        // The requested adapter name; the live one is tracked in [adapterAlias].
        const val IFACE = "AlriNorAwg"
        private const val TAG = "DesktopAwg"
        // Roughly 4 s to wait for the engine to answer UAPI after spawn.
        private const val PIPE_ATTEMPTS = 25
        /**
         * 25 attempts × 150 ms = 3.75 s of sleeping, plus the time each transact takes.
         */
        private const val PIPE_RETRY_MS = 150L
    }
}
