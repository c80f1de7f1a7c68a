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
 * AmneziaWG on macOS: drives the `amneziawg` engine over its UAPI socket, plus our routing ([MacOsNetwork]).
 *
 * [start] parses the config ([AwgUapi.fromWgQuick]) and optionally programs routing directly ([MacOsNetwork], per
 * [MacOsNetwork.applyNetwork]). The engine is started with `-f utun`, so the real `utunN` name is detected as a
 * newly appeared UAPI socket ([MacOsAwgInterface]).
 */
class MacOsAwgTunnelController : TunnelController {
    private val supervisor = ProcessSupervisor(name = "amneziawg")

    @Volatile
    private var active = false

    @Volatile
    private var peerEndpoint: String? = null

    @Volatile
    private var peerKeyHex: String? = null

    private val handshake = AwgHandshakeRequester(TAG)

    @Volatile private var localNetworkAccess: Boolean = false
    /** Full tunnel or smart bypass — see [setRoutingMode]. */
    @Volatile private var routingMode: RoutingMode = RoutingMode.FULL
    @Volatile private var iface: String? = null
    /** The local-network captures added in [applyLocalNetworkAccess] (empty unless access is on), for a symmetric removal. */
    @Volatile private var capturedPrefixes: List<String> = emptyList()

    /** The CIDRs pushed to the smart-bypass backend, kept for a symmetric removal. */
    @Volatile private var bypassPrefixes: List<LocalNetworkRoutes.Cidr> = emptyList()
    @Volatile private var endpointBypass: Pair<String, MacOsNetwork.PhysicalLink>? = null

    /**
     * The IPv6 host route to an IPv6-literal AWG peer, added in [start] and kept for a symmetric removal in [stop]
     * (null for an IPv4 peer or when network apply is off).
     */
    @Volatile private var endpointBypass6: Ipv6HostRoute? = null

    /** Caller-supplied domain bypass routes, folded into the bypass set at [applyBypassRoutes]. */
    @Volatile private var domainBypassRoutes: List<LocalNetworkRoutes.Cidr> = emptyList()

    override fun needsPermission(): Boolean = false

    /** Stores the routing mode; it is applied at the next [start]. */
    override fun setRoutingMode(mode: RoutingMode) {
        // Has no effect on a running tunnel until the next start.
        routingMode = mode
    }

    override fun setLocalNetworkAccess(enabled: Boolean) {
        // Read during start by applyBypassRoutes and applyLocalNetworkAccess, so a change takes
        // effect on the next start.
        localNetworkAccess = enabled
    }

    /** Stores the caller's domain bypass routes for the next [start]'s [applyBypassRoutes] union. */
    override fun setDomainBypassRoutes(routes: List<LocalNetworkRoutes.Cidr>) {
        domainBypassRoutes = routes
    }

    override fun generateKeyPair(): TunnelKeyPair = X25519KeyPair.generate()

    /**
     * Brings up the AWG tunnel from the full wg-quick `.conf`: spawn the UAPI-only engine, find the assigned
     * `utunN`, configure it over the socket, then (if [MacOsNetwork.applyNetwork]) assign the address and install
     * routing.
     */
    override fun start(configText: String, split: SplitTunnelConfig) {
        // Each mark records the step time, and the final log lists them with the total.
        val budget = Budget()
        // Parse the config and find the peer to keep off the tunnel: an IPv6 literal gets an IPv6 host route,
        // anything else is resolved for an IPv4 bypass.
        val setup = AwgUapi.fromWgQuick(configText)
        val ep6 = NodeIpv6.literal(setup.endpointHostPort)
        // Both are null when network apply is off, so no peer bypass is added or removed later.
        val nodeIp = if (MacOsNetwork.applyNetwork && ep6 == null) MacOsNetwork.resolveHost(setup.endpointHostPort) else null
        val nodeRoute6 = if (MacOsNetwork.applyNetwork && ep6 != null) MacOsNetwork.ipv6RouteTo(ep6) else null
        budget.mark("resolve")
        val link = if (MacOsNetwork.applyNetwork) MacOsNetwork.physicalLink() else null   // before the utun appears
        budget.mark("uplink")

        // Snapshot the UAPI sockets BEFORE spawning so the new one is identifiable by appearance.
        val before = MacOsAwgInterface.socketNames()
        // Taken before the spawn, so awaitSocket can ignore any socket older than this engine.
        val started = System.currentTimeMillis()
        supervisor.start(NativeBinaries.ensure(NativeBinaries.amneziawg), listOf("-f", "utun"), AwgDaemon.env)
        budget.mark("spawn")
        val ifName = MacOsAwgInterface.awaitSocket(before, started)
            ?: run {
                // Stop the engine before throwing so a failed start leaves no orphaned process.
                supervisor.stop()
                error("amneziawg не создал сокет UAPI — интерфейс не определить")
            }
        // Set before configuration so that later calls and stop can find the interface.
        iface = ifName
        budget.mark("iface")

        configureOverSocket(ifName, setup.uapiSet)
        budget.mark("uapi")
        // Cache the peer endpoint + key so switchEndpoint can repoint the peer and requestHandshake can nudge it.
        peerEndpoint = setup.endpointHostPort
        peerKeyHex = setup.peerPublicKeyHex

        if (MacOsNetwork.applyNetwork) {
            MacOsNetwork.setAdapterAddress(ifName, setup.address)
            if (nodeIp != null && link != null) {
                MacOsNetwork.addEndpointBypass(nodeIp, link)
                // Recorded only after the add returned, so stop removes exactly what was
                // installed.
                endpointBypass = nodeIp to link
            }
            nodeRoute6?.let {
                MacOsNetwork.addIpv6EndpointBypass(it)
                endpointBypass6 = it
            }
            budget.mark("address+bypass")
            if (MacOsNetwork.testRoutes.isNotEmpty()) {
                // Test harness: route only the supplied prefixes (no full-tunnel capture, no IPv6 block, no DNS
                // forwarder, no local-network capture).
                MacOsNetwork.addTestRoutes(ifName, MacOsNetwork.testRoutes)
                budget.mark("testRoutes")
            } else {
                // Bypass routes go in before the full-tunnel capture.
                applyBypassRoutes(setup, link)
                budget.mark("smart")
                MacOsNetwork.addFullTunnelRoutes(ifName)
                budget.mark("fullTunnel")
                applyLocalNetworkAccess(setup, link)
                budget.mark("localNetwork")
                // Undone by unblockIpv6 in stop.
                MacOsNetwork.blockIpv6()
                MacOsDnsForwarder.install(setup.dnsServers)
                budget.mark("dns")
            }
        } else {
            AppLog.i(TAG, "routing skipped (ALRINOR_TUNNEL_APPLY_NETWORK=false) — engine+UAPI only")
        }
        // Set only after every step succeeded. Any throw above leaves the controller inactive.
        active = true
        AppLog.i(TAG, "start on $ifName took ${budget.total()}ms:$budget")
    }

    /**
     * Split/smart bypass: the caller's domain routes plus, with local-network access on, the upstream subnets
     * are handed to [MacOsSmartBypass] together with the smart set. In FULL mode with nothing to bypass, nothing
     * is pushed.
     */
    private fun applyBypassRoutes(setup: AwgSetup, link: MacOsNetwork.PhysicalLink?) {
        // Cleared first so that an early return below leaves stop with nothing from an earlier
        // session to remove.
        bypassPrefixes = emptyList()
        val smart = routingMode == RoutingMode.SMART
        // Upstream subnets of this session's uplink, only with local-network access on.
        val localSubnets = if (localNetworkAccess)
            app.alrinor.vpn.tunnel.LocalNetworkRoutes.upstreamRoutes(
                link?.addresses ?: emptyList(), reservedFor(setup)) else emptyList()
        val manual = domainBypassRoutes + localSubnets   // domain bypass + upstream subnet excludes
        // In FULL mode, an empty domain list with local-network access off pushes nothing.
        if (!smart && manual.isEmpty()) return
        // Without an uplink snapshot there is nowhere to send bypassed traffic, so the tunnel
        // stays full.
        if (link == null) { AppLog.w(TAG, "bypass: no physical uplink snapshot, staying a full tunnel"); return }
        bypassPrefixes = MacOsSmartBypass.apply(
            reservedFor(setup), link, smart, manual)
    }

    /** Interface + DNS — the set that must not move to the physical uplink. */
    private fun reservedFor(setup: AwgSetup) =
        (listOf(setup.address) + setup.dnsServers).mapNotNull { app.alrinor.vpn.tunnel.LocalNetworkRoutes.parse(it) }

    /** The uplink's next hop, if it has a usable one. */
    private fun ownNextHops(link: MacOsNetwork.PhysicalLink?): List<LocalNetworkRoutes.Cidr> = when (val hop = link?.nextHop?.trim().orEmpty()) {
        "", "0.0.0.0" -> emptyList()   // never add a junk gateway route
        else -> listOfNotNull(app.alrinor.vpn.tunnel.LocalNetworkRoutes.parse(hop))
    }

    private fun applyLocalNetworkAccess(setup: AwgSetup, link: MacOsNetwork.PhysicalLink?) {
        // With no interface, nothing is captured and capturedPrefixes keeps its previous value.
        val ifName = iface ?: return
        val selection = app.alrinor.vpn.tunnel.LocalNetworkRoutes.select(
            link?.addresses ?: emptyList(), reservedFor(setup))
        // Shared decision logic.
        val plan = LocalNetworkPlan(selection, localNetworkAccess, ownNextHops(link))
        plan.selection.skipped.forEach { AppLog.w(TAG, "local network: not touching ${it.cidr} (${it.reason})") }
        AppLog.i(TAG, "local network access=$localNetworkAccess subnets=${plan.selection.linkNetworks.joinToString()} keep=${plan.nextHops.joinToString().ifEmpty { "none" }}")
        // Kept as strings; stop passes this same list to removeLocalNetworkCapture.
        capturedPrefixes = plan.capture.map { it.toString() }
        MacOsNetwork.addLocalNetworkCapture(ifName, capturedPrefixes)
    }

    /**
     * Sends the whole UAPI set over the engine's own socket and verifies the `errno=0` verdict, retrying up to
     * [UAPI_ATTEMPTS] times [UAPI_RETRY_MS] apart.
     */
    private fun configureOverSocket(ifName: String, uapiSet: String) {
        val channel = UapiChannel.forInterface(ifName)
        var last: Throwable? = null
        repeat(UAPI_ATTEMPTS) {
            runCatching { channel.transact(uapiSet) }
                .onSuccess { resp ->
                    if (resp.contains("errno=0")) return
                    last = IllegalStateException("UAPI отверг set: ${resp.take(200)}")
                }
                .onFailure { last = it }
            // The sleep also follows the last failed attempt, so giving up costs at least
            // UAPI_ATTEMPTS × UAPI_RETRY_MS = 1000 ms plus the transact time.
            Thread.sleep(UAPI_RETRY_MS)
        }
        // last holds the most recent failure, whether a rejected reply or an exception, and
        // becomes the cause.
        throw IllegalStateException("не удалось настроить AWG через UAPI на $ifName", last)
    }

    /**
     * Tears down in dependency order: pull the capture/bypass routes ([MacOsNetwork]) while
     * the interface still exists, then stop the engine.
     */
    override fun stop() {
        val ifName = iface
        if (MacOsNetwork.applyNetwork) {
            // The interface-scoped routes are removed while the utun still exists. supervisor.stop
            // comes last.
            if (ifName != null) MacOsNetwork.removeFullTunnelRoutes(ifName)
            MacOsNetwork.removeLocalNetworkCapture(capturedPrefixes)
            capturedPrefixes = emptyList()
            MacOsSmartBypass.remove(bypassPrefixes)
            bypassPrefixes = emptyList()
            // Mirrors start, which adds test routes only when the list is non-empty.
            if (MacOsNetwork.testRoutes.isNotEmpty()) MacOsNetwork.removeTestRoutes(MacOsNetwork.testRoutes)
            endpointBypass?.let { (ip, link) -> MacOsNetwork.removeEndpointBypass(ip, link) }
            endpointBypass = null
            endpointBypass6?.let(MacOsNetwork::removeIpv6EndpointBypass)
            endpointBypass6 = null
            MacOsDnsForwarder.uninstall()
            MacOsNetwork.unblockIpv6()   // undo blockIpv6
        }
        // Cleared before the engine is stopped, so switchEndpoint, requestHandshake and stats bail
        // out from here on.
        iface = null
        peerEndpoint = null
        peerKeyHex = null
        supervisor.stop()
        active = false
    }

    /**
     * Both must hold: if the engine process exits, this turns false even though stop was never
     * called.
     */
    override fun isActive(): Boolean =
        active && supervisor.isAlive

    /**
     * Repoints the active peer to [endpoint] live over the UAPI socket ([AwgUapi.endpointSet]). Only an endpoint
     * on the same host as the current one is accepted. False on any bail.
     */
    override fun switchEndpoint(endpoint: String): Boolean {
        val ifName = iface ?: return false
        if (!isActive()) return false
        val current = peerEndpoint ?: return false
        // An empty key counts as missing, because a UAPI peer line needs the key.
        val keyHex = peerKeyHex?.takeIf { it.isNotEmpty() } ?: return false
        // Same host only: the peer bypass route was installed for the current host.
        if (!AwgEndpoints.isValid(endpoint) || AwgEndpoints.hostOf(endpoint) != AwgEndpoints.hostOf(current)) return false
        val resp = runCatching {
            UapiChannel.forInterface(ifName).transact(AwgUapi.endpointSet(keyHex, endpoint))
        }.onFailure {
            AppLog.w(TAG, "switchEndpoint: UAPI set не прошёл: ${it.javaClass.simpleName}")
        }.getOrNull() ?: return false
        if (!resp.contains("errno=0")) {
            AppLog.w(TAG, "switchEndpoint: UAPI отверг endpoint: ${resp.take(80).trim()}")
            return false
        }
        // The cache changes only after the engine replies errno=0, so a rejected switch keeps the
        // old endpoint.
        peerEndpoint = endpoint
        AppLog.i(TAG, "switchEndpoint: пир переведён на порт ${AwgEndpoints.portOf(endpoint)}")
        return true
    }

    /** Asks the engine for a fresh handshake with the configured peer over the UAPI socket ([AwgHandshakeRequester]). */
    override fun requestHandshake(): Boolean {
        val ifName = iface ?: return false
        if (!isActive()) return false
        val keyHex = peerKeyHex?.takeIf { it.isNotEmpty() } ?: return false
        return handshake.request(UapiChannel.forInterface(ifName), keyHex)
    }

    /** Live traffic counters parsed from the engine's UAPI dump; null when not up, placeholder stats if the read fails. */
    override fun stats(): TunnelStats? {
        val ifName = iface ?: return null
        if (!isActive()) return null
        // A UAPI get request is `get=1` followed by a blank line.
        return runCatching { AwgStats.parse(UapiChannel.forInterface(ifName).transact("get=1\n\n")) }
            .getOrElse {
                AppLog.w(TAG, "AWG stats read failed", it)
                // A failed read still yields non-null zero counters, so callers can tell it apart
                // from the null returned when the tunnel is down.
                TunnelStats(0L, 0L, null, true)
            }
    }

    private companion object {
        const val TAG = "MacOsAwg"
        const val UAPI_ATTEMPTS = 10
        const val UAPI_RETRY_MS = 100L
    }
}
