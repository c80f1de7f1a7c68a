package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.desktop.DesktopPlatform
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.tunnel.LocalNetworkRoutes
import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.tunnel.TunnelKeyPair
import app.alrinor.vpn.tunnel.TunnelStats
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Runs the `sing-box` engine as a child process for the desktop tunnel.
 */
class DesktopSingBoxTunnelController(private val workDir: File) : TunnelController, NodeEndpointAware {

    private val singbox = ProcessSupervisor("singbox")
    @Volatile private var active = false
    /** The Node entry endpoint read from the config's outbound server on connect. */
    @Volatile private var nodeAddress: String? = null
    /**
     * The IPv6 host route to the Node installed when the tunnel came up, kept so
     * [stop] can remove it again. `null` when no such route was installed.
     */
    @Volatile private var nodeRoute6: Ipv6HostRoute? = null

    /** Coordinates [start] and [stop] so that teardown does not interleave with a start. */
    private val teardown = TeardownGate()

    override fun needsPermission(): Boolean = false

    override fun nodeEndpointAddress(): String? = nodeAddress

    override fun generateKeyPair(): TunnelKeyPair = throw UnsupportedOperationException(
        "XRay transport does not use a client WireGuard key pair.",
    )

    override fun start(configText: String, split: SplitTunnelConfig) {
        // This runs before any setup so the gate sees the start before anything is changed.
        teardown.starting()
        val server = nodeServerOf(configText)
        // A Node given as an IPv6 literal is kept as is; any other server is resolved up front.
        val nodeIpv6 = server?.let { NodeIpv6.bare(it) }
        // For an IPv6-literal Node, nodeAddress stays null, so nodeEndpointAddress() returns null
        // even while connected.
        nodeAddress =
            if (nodeIpv6 == null) server?.let { resolveNode(it) } else null
        // On macOS and Linux the Node's IPv6 gets its own host route so its traffic
        // does not re-enter the tunnel.
        val route6: Ipv6HostRoute? =
            if (nodeIpv6 != null && !DesktopPlatform.isWindows && MacOsNetwork.applyNetwork) {
                if (DesktopPlatform.isLinux) LinuxNetwork.ipv6RouteTo(nodeIpv6)
                else MacOsNetwork.ipv6RouteTo(nodeIpv6)
            } else null

        ensureWintunInSystem32()

        // Remove wintun adapters orphaned by a previous run before creating a fresh one.
        WindowsWintun.sweepOrphanedAdapters("before starting sing-box")

        val cfgFile = File(workDir, "singbox-xray.json")
        cfgFile.parentFile?.mkdirs()
        // The interface name is applied first, then the log level. If either step cannot parse the
        // config, its input passes through unchanged.
        cfgFile.writeText(withEngineLogLevel(withLinuxInterfaceName(configText)))
        AppLog.i(TAG, "connect: launching sing-box with ${cfgFile.absolutePath}")

        val binary = NativeBinaries.ensure(NativeBinaries.singbox)
        singbox.start(binary, listOf("run", "-c", cfgFile.absolutePath))
        // Fail fast if the engine dies at startup, before the system DNS is re-pointed.
        awaitStartup(singbox)
        pointSystemDnsAtTunnel(configText, route6)
        // On Windows, limit DNS egress to the tunnel's addresses, its resolvers and the Node.
        if (DesktopPlatform.isWindows && WindowsNetwork.applyNetwork) {
            WindowsDnsGuard.install(dnsGuardAllowList(configText), nodeIpv6)
        }
        // This is set only after every step above has succeeded. A throw from any of them leaves
        // the tunnel reported as inactive.
        active = true
    }

    /**
     * Names the Linux TUN interface [LINUX_TUN] by setting `interface_name` on every
     * `tun` inbound. If the config cannot be read it is returned unchanged.
     */
    private fun withLinuxInterfaceName(configText: String): String {
        if (!DesktopPlatform.isLinux) return configText
        return runCatching {
            val root = Json.parseToJsonElement(configText).jsonObject.toMutableMap()
            val inbounds = root["inbounds"]?.jsonArray ?: JsonArray(emptyList())
            root["inbounds"] = JsonArray(inbounds.map { element ->
                val inbound = element.jsonObject
                val type = inbound["type"]?.jsonPrimitive?.content
                // Non-tun inbounds are kept as they are. An inbound that is not a JSON object
                // throws, so the whole config is returned unchanged.
                if (type != "tun") element
                else JsonObject(inbound + ("interface_name" to JsonPrimitive(LINUX_TUN)))
            })
            // toMutableMap keeps insertion order, so the written config keeps its key order.
            JsonObject(root).toString()
        }.getOrElse { error ->
            AppLog.w(TAG, "could not name the tun interface: ${error.javaClass.simpleName}")
            configText
        }
    }

    /**
     * Returns the engine config with its log level raised to `debug` when
     * `ALRINOR_ENGINE_DEBUG` is set and not blank. Otherwise, or if the config
     * cannot be read, it is returned unchanged.
     */
    private fun withEngineLogLevel(configText: String): String {
        val enabled = System.getenv("ALRINOR_ENGINE_DEBUG")
            ?.isNotBlank() == true
        if (!enabled) return configText
        return runCatching {
            val root = Json.parseToJsonElement(configText).jsonObject.toMutableMap()
            // This replaces the whole log object, so any other keys set under log are dropped.
            root["log"] = buildJsonObject {
                put("level", JsonPrimitive("debug"))
            }
            AppLog.i(TAG, "ALRINOR_ENGINE_DEBUG set — engine log level raised to debug")
            JsonObject(root).toString()
        }.getOrElse { error ->
            AppLog.w(TAG, "could not raise the engine log level: ${error.javaClass.simpleName}")
            configText
        }
    }

    /**
     * On macOS and Linux, when network changes are applied: installs the Node's IPv6
     * endpoint bypass, blocks IPv6 and points the system DNS at the tunnelled resolver.
     */
    private fun pointSystemDnsAtTunnel(configText: String, route6: Ipv6HostRoute?) {
        if (DesktopPlatform.isWindows || !MacOsNetwork.applyNetwork) return

        if (route6 != null) {
            if (DesktopPlatform.isLinux) {
                LinuxNetwork.addIpv6EndpointBypass(route6)
            } else {
                MacOsNetwork.addIpv6EndpointBypass(route6)
            }
            // This is recorded only after the bypass is added, so stop removes only a route that
            // was actually installed.
            nodeRoute6 = route6
        }

        if (DesktopPlatform.isLinux) LinuxNetwork.blockIpv6() else MacOsNetwork.blockIpv6()

        // Without a usable resolver in the config, the system DNS is left as it was.
        val tunnelledResolver = tunnelledResolverOf(configText)
        if (tunnelledResolver == null) {
            AppLog.w(TAG, "no proxied resolver in the config — system DNS left as it was")
            return
        }

        if (DesktopPlatform.isLinux) {
            LinuxNetwork.setDns(LINUX_TUN, listOf(tunnelledResolver))
        } else {
            MacOsDnsForwarder.install(listOf(tunnelledResolver))
        }
    }

    /**
     * The first non-blank outbound `server` in the config. Best-effort: a config
     * without a server, or one that cannot be read, yields null.
     */
    internal fun nodeServerOf(configText: String): String? = runCatching {
        val outbounds = Json.parseToJsonElement(configText).jsonObject["outbounds"]?.jsonArray
            ?: return null
        outbounds.firstNotNullOfOrNull { element ->
            element.jsonObject["server"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
        }
    }.getOrNull()

    /**
     * Resolves the Node host with the current platform's resolver. Never throws:
     * a failure yields null.
     */
    private fun resolveNode(server: String): String? = runCatching {
        when (DesktopPlatform.current) {
            DesktopPlatform.Os.WINDOWS -> WindowsNetwork.resolveHost(server)
            DesktopPlatform.Os.MACOS -> MacOsNetwork.resolveHost(server)
            DesktopPlatform.Os.LINUX -> LinuxNetwork.resolveHost(server)
        }
    }.getOrNull()

    /**
     * The addresses the DNS guard must leave open: the `tun` inbound addresses and
     * the host of each DNS server. Entries that cannot be parsed are dropped; a
     * config that cannot be read yields an empty list.
     */
    internal fun dnsGuardAllowList(configText: String): List<LocalNetworkRoutes.Cidr> =
        runCatching {
            val root = Json.parseToJsonElement(configText).jsonObject
            val inbounds = root["inbounds"]?.jsonArray ?: JsonArray(emptyList())
            val tunAddresses = inbounds
                .filter { it.jsonObject["type"]?.jsonPrimitive?.content == "tun" }
                .flatMap { it.jsonObject["address"]?.jsonArray ?: JsonArray(emptyList()) }
                .map { it.jsonPrimitive.content }
            val resolverHosts = root["dns"]?.jsonObject
                ?.get("servers")?.jsonArray.orEmpty()
                .mapNotNull { it.jsonObject["address"]?.jsonPrimitive?.content }
                .map { address ->
                    // dns.servers[].address may be a bare IP or a URL.
                    address.substringAfter("://").substringBefore('/').substringBefore(':')
                }
            (tunAddresses + resolverHosts).mapNotNull { LocalNetworkRoutes.parse(it) }
        }.getOrElse { emptyList() }

    /**
     * The resolver host the system DNS is pointed at: the host of the first DNS
     * server with a `detour`, or else of the first server. `null` when that host is
     * blank or does not have exactly three dots, or the config cannot be read.
     */
    internal fun tunnelledResolverOf(configText: String): String? = runCatching {
        val dns = Json.parseToJsonElement(configText).jsonObject["dns"]?.jsonObject
        val servers = dns?.get("servers")?.jsonArray.orEmpty()
        // A proxied resolver is one the tunnel carries; prefer it, fall back to any.
        val server = servers.firstOrNull { it.jsonObject["detour"] != null } ?: servers.firstOrNull()
        val address = server?.jsonObject?.get("address")?.jsonPrimitive?.content
        address?.substringAfter("://")?.substringBefore('/')?.substringBefore(':')
            ?.takeIf { it.isNotBlank() && it.count { c -> c == '.' } == 3 }
    }.getOrNull()

    /**
     * Copies the bundled wintun.dll into System32 when it is present and the copy
     * there is missing or differs in size. Failures are logged, never thrown.
     */
    private fun ensureWintunInSystem32() {
        runCatching {
            val src = NativeBinaries.wintun
            // This return leaves ensureWintunInSystem32 itself, since runCatching is inline.
            if (!src.exists()) return
            // If SystemRoot is unset, C:\Windows is assumed.
            val dst = File(System.getenv("SystemRoot") ?: "C:\\Windows", "System32\\wintun.dll")
            // Files are compared by size only. A differing file of the same size is left in place.
            if (dst.exists() && dst.length() == src.length()) return
            src.copyTo(dst, true)
            AppLog.i(TAG, "staged wintun.dll into ${dst.absolutePath}")
        }.onFailure { error ->
            AppLog.w(TAG, "could not stage wintun.dll into System32", error)
        }
    }

    companion object {
        const val TAG = "DesktopSingBox"

        /** The TUN interface name set on Linux (see [withLinuxInterfaceName]). */
        const val LINUX_TUN = "alrinor-tun"

        /** The window in which sing-box is watched for an immediate exit. */
        const val STARTUP_GRACE_MS = 600L
        const val STARTUP_POLL_MS = 50L

        /**
         * Fails the start fast if sing-box exits during [graceMillis].
         */
        fun awaitStartup(
            engine: ProcessSupervisor,
            graceMillis: Long = STARTUP_GRACE_MS,
            pollMillis: Long = STARTUP_POLL_MS,
        ) {
            val deadline = System.currentTimeMillis() + graceMillis
            // With the defaults (600 ms grace, 50 ms polls) liveness is checked about 12 times. An
            // exit after the deadline is not caught here.
            while (System.currentTimeMillis() < deadline) {
                if (!engine.isAlive) {
                    val code = engine.exitCode()
                    engine.stop()
                    // The exit code is read before stop() so the reported code is the engine's
                    // own. The throw leaves active false and skips the DNS changes that follow
                    // awaitStartup.
                    throw IllegalStateException("singbox_exited_at_startup code=${code}")
                }
                Thread.sleep(pollMillis)
            }
        }

    }

    override fun stop() {
        if (DesktopPlatform.isWindows) {
            val budget = Budget()
            if (teardown.stop { cleanUpWindows(budget) }) {
                AppLog.i(TAG, "stop took ${budget.total()}ms:$budget")
            }
            // This is cleared whether or not teardown.stop ran the cleanup block.
            active = false
            return
        }
        // Undo in reverse of [pointSystemDnsAtTunnel]: restore DNS, drop the IPv6
        // endpoint bypass, then unblock IPv6.
        if (MacOsNetwork.applyNetwork) {
            // The route is read once so that the null check and the removal use the same value.
            val route6 = nodeRoute6
            if (DesktopPlatform.isLinux) {
                LinuxNetwork.restoreDns(LINUX_TUN)
                if (route6 != null) LinuxNetwork.removeIpv6EndpointBypass(route6)
                LinuxNetwork.unblockIpv6()
            } else {
                MacOsDnsForwarder.uninstall()
                if (route6 != null) MacOsNetwork.removeIpv6EndpointBypass(route6)
                MacOsNetwork.unblockIpv6()
            }
            // This is cleared so that a second stop does not try to remove the route again.
            nodeRoute6 = null
        }
        // Outside Windows the engine is stopped only after the network changes are undone. On
        // Windows the DNS guard is removed first, inside cleanUpWindows.
        singbox.stop()
        active = false
    }

    private fun cleanUpWindows(trace: Budget) {
        if (WindowsNetwork.applyNetwork) {
            WindowsDnsGuard.remove()
        }
        trace.mark("dns")

        // The sweep that follows assumes the engine has exited, so this stop must come before it.
        singbox.stop()
        trace.mark("engine")
        // Removes wintun adapters left behind by the engine.
        WindowsWintun.sweepAfterEngineExit("after stopping sing-box")
        trace.mark("sweep")
    }

    /** True while the tunnel was started and the sing-box process is alive. */
    override fun isActive(): Boolean = active && singbox.isAlive

    /** sing-box reports no traffic counters here, so the byte counts are zero. */
    override fun stats(): TunnelStats? = if (isActive()) TunnelStats(0, 0, null, true) else null

}
