package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.LocalNetworkRoutes

import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * macOS routing and DNS changes for the tunnel: routes go through the native route helper or
 * `/sbin/route`, DNS through scutil.
 *
 * Commands run as argv arrays. Only the route batch fallback goes through a shell script, and
 * that script is built from prefixes and interface names checked by [Command].
 */
object MacOsNetwork {

    /** False when `ALRINOR_TUNNEL_APPLY_NETWORK` is set to `false`. */
    val applyNetwork: Boolean =
        System.getenv("ALRINOR_TUNNEL_APPLY_NETWORK")?.lowercase() != "false"

    /** Addresses from `ALRINOR_TUNNEL_TEST_ROUTE`, comma-separated; empty when it is unset. */
    val testRoutes: List<String> =
        System.getenv("ALRINOR_TUNNEL_TEST_ROUTE")
            ?.split(',')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            .orEmpty()

    /** Network service whose DNS [setAdapterDns] replaced, for [restoreDns]; null when there is none. */
    @Volatile private var dnsServiceId: String? = null

    /** The physical default route the VPN node's endpoint must keep escaping through. */
    data class PhysicalLink(
        val nextHop: String,
        val iface: String,
        /** IPv4 subnets of that interface, shorter than /32. */
        val addresses: List<LocalNetworkRoutes.Cidr>,
    )

    /**
     * Four /2 routes covering the full IPv4 space — being more specific than the default route,
     * they win over it without changing it.
     */
    private val FULL_TUNNEL_PREFIXES = listOf("0.0.0.0/2", "64.0.0.0/2", "128.0.0.0/2", "192.0.0.0/2")

    /**
     * Block IPv6 traffic with one reject route over all global unicast (`2000::/3` covers
     * `2000-3fff`), so IPv6 cannot go around the IPv4 tunnel.
     */
    fun blockIpv6() {
        /**
         * The reject route targets ::1. -reject is added only on add, because delete matches by
         * prefix.
         */
        run(*ipv6RejectRoute("add").toTypedArray())
    }

    /**
     * Lift the IPv6 block on teardown.
     */
    fun unblockIpv6() {
        run(*ipv6RejectRoute("delete").toTypedArray())
    }

    /** Argv of the block/unblock route, split out so the IPv6 trap is assertable. */
    internal fun ipv6RejectRoute(op: String): List<String> =
        listOf("/sbin/route", "-n", op, "-inet6", "2000::", "-prefixlen", "3", "::1") +
            if (op == "add") listOf("-reject") else emptyList()

    /**
     * How the kernel reaches [node] over IPv6 right now.
     * Null when there is no usable route to it.
     */
    fun ipv6RouteTo(node: Inet6Address): Ipv6HostRoute? {
        val address = node.hostAddress!!
        val route = parseRouteGet6(address, capture("/sbin/route", "-n", "get", "-inet6", address))
        if (route == null) AppLog.w(TAG, "node $address: no IPv6 route to it, the IPv6 trap stays whole")
        return route
    }

    /**
     * Pin [route] through the physical path so the node's own traffic leaves before the
     * 2000::/3 reject swallows it. Host routes beat the `2000::/3` reject by prefix length.
     */
    fun addIpv6EndpointBypass(route: Ipv6HostRoute) {
        run(*ipv6HostRoute("add", route).toTypedArray())
    }

    /** Undo [addIpv6EndpointBypass]. */
    fun removeIpv6EndpointBypass(route: Ipv6HostRoute) {
        run(*ipv6HostRoute("delete", route).toTypedArray())
    }

    /** Argv of the node host route: via its gateway when it has one, otherwise via its interface. */
    internal fun ipv6HostRoute(op: String, route: Ipv6HostRoute): List<String> {
        val base = listOf("/sbin/route", "-n", op, "-inet6", "-host", route.address)
        // Delete matches the host route by destination alone, so no gateway or interface is
        // passed.
        val target = if (op == "delete") emptyList()
        else route.gateway?.let { listOf(it) } ?: listOf("-interface", route.iface)
        return base + target
    }

    /** The address [hostPort]'s host resolves to, or the host itself when it cannot be resolved. */
    fun resolveHost(hostPort: String): String {
        // Drops the port and the IPv6 brackets: "[2001:db8::1]:443" becomes "2001:db8::1".
        val host = hostPort.substringBeforeLast(':').trim('[', ']')
        return runCatching { InetAddress.getByName(host).hostAddress }.getOrDefault(host)
    }

    /**
     * The physical uplink: the unscoped, non-tunnel default route (or, failing that, the interface
     * `route get default` names), its gateway and its subnets. Null when there is none.
     */
    fun physicalLink(): PhysicalLink? {
        val netstat = capture(NETSTAT_BIN, "-rn", "-f", "inet")
        val route = MacRouteTable.parseNetstat(netstat).firstOrNull {
            // prefixLength 0 is the default row. Interface-scoped rows are skipped.
            it.prefixLength == 0 && !it.scoped && !MacRouteTable.isTunnel(it.iface)
        }
        val iface = route?.iface
            ?: MacRouteTable.parseRouteGetInterface(capture(ROUTE_BIN, "-n", "get", "default"))
                ?.takeIf { !MacRouteTable.isTunnel(it) }
            ?: run {
                AppLog.w(TAG, "no physical default route")
                // This returns from physicalLink, not just from run.
                return null
            }
        // defaultGatewayFor keeps a gateway only when it has three dots, so on-link entries such
        // as link#N give null. The row's interface is the last field shaped like an interface
        // name.
        val gateway = defaultGatewayFor(iface, netstat)
        val addresses = MacIfconfig.parse(capture("/sbin/ifconfig", iface))
            .mapNotNull { LocalNetworkRoutes.parse("${it.address}/${it.prefixLength}") }
            .filter { it.prefixLength < 32 }
        // With no gateway, nextHop is "". addEndpointBypass and addBypassRoutes read that as
        // on-link and route via the interface.
        val link = PhysicalLink(gateway ?: "", iface, addresses)
        AppLog.i(TAG, "uplink: $iface gateway ${gateway ?: "on-link"} subnets ${addresses.joinToString()}")
        return link
    }

    /** The IPv4 gateway of the `default` netstat row whose interface is [iface], if any. */
    private fun defaultGatewayFor(iface: String, netstat: String): String? =
        netstat.lineSequence()
            .map { line -> line.trim().split(WHITESPACE).filter { it.isNotEmpty() } }
            .filter { fields ->
                fields.size >= 4 && fields[0] == "default" &&
                    fields.lastOrNull { it.matches(IFACE_NAME) } == iface
            }
            .map { it[1] }
            .firstOrNull { gateway -> gateway.count { it == '.' } == 3 }

    /**
     * Reads a `route -n get -inet6` reply. Null without a non-loopback interface, or on a reject
     * or blackhole route.
     */
    internal fun parseRouteGet6(address: String, raw: String): Ipv6HostRoute? {
        // Each line splits at its first colon, so "route to: 2001:db8::1" is keyed as "route to".
        // A repeated key keeps its last value.
        val fields = raw.lineSequence()
            .map { it.trim() }
            .filter { ':' in it }
            .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        // The IPv6 block points 2000::/3 at ::1, so a node it already catches resolves to a
        // loopback interface. Refusing lo* here, along with REJECT and BLACKHOLE flags, keeps that
        // trap out of the bypass route.
        val iface = fields["interface"]?.takeIf { it.matches(IFACE_NAME) && !it.startsWith("lo") }
            ?: return null
        val flags = fields["flags"].orEmpty()
        if ("REJECT" in flags || "BLACKHOLE" in flags) return null
        // A missing gateway, or one without a colon such as link#N, gives null, and the bypass
        // then goes via the interface.
        val gateway = fields["gateway"]?.takeIf { ':' in it && it.matches(IPV6_GATEWAY) }
        return Ipv6HostRoute(address, gateway, iface)
    }

    /**
     * Set the tunnel adapter address (`ifconfig <name> inet <ip> <ip> netmask 255.255.255.255 up`).
     * Point-to-point form (local == remote) avoids a connected subnet route.
     */
    fun setAdapterAddress(tunnelIf: String, cidr: String) {
        val local = cidr.substringBefore('/')
        // A config without an address leaves the interface unconfigured.
        if (local.isEmpty()) {
            AppLog.w(TAG, "no adapter address in the config")
            return
        }
        run("/sbin/ifconfig", tunnelIf, "inet", local, local, "netmask", "255.255.255.255", "up")
    }

    /** Host route for the VPN node's IP via the physical gateway so the tunnel socket bypasses the tunnel. */
    fun addEndpointBypass(endpointIp: String, link: PhysicalLink) {
        val gw = link.nextHop.trim()
        if (gw.isEmpty() || gw == "0.0.0.0") {
            run("/sbin/route", "-n", "add", "-host", endpointIp, "-interface", link.iface)
        } else {
            run("/sbin/route", "-n", "add", "-host", endpointIp, gw)
        }
    }

    /**
     * Deletes only while the host route still goes through this link's gateway or interface, so a
     * route replaced by something else stays. The conditional delete exists only as a batch
     * Command, so this goes through batch, unlike the add.
     */
    fun removeEndpointBypass(endpointIp: String, link: PhysicalLink) {
        val gw = link.nextHop.trim()
        val command = if (gw.isEmpty() || gw == "0.0.0.0") {
            Command.deleteIfOurs(endpointIp, gateway = null, iface = link.iface)
        } else {
            Command.deleteIfOurs(endpointIp, gateway = gw, iface = null)
        }
        batch(listOf(command), "endpoint bypass teardown")
    }

    /**
     * Route all outbound IPv4 traffic through [tunnelIf]. Returns the number of routes
     * the batch reports as applied.
     */
    fun addFullTunnelRoutes(tunnelIf: String): Int {
        return batch(
            FULL_TUNNEL_PREFIXES.map { Command.viaInterface("add", it, tunnelIf) },
            "full tunnel",
        )
    }

    /** Delete the routes [addFullTunnelRoutes] added. */
    fun removeFullTunnelRoutes(tunnelIf: String): Int {
        return batch(
            FULL_TUNNEL_PREFIXES.map { Command.viaInterface("delete", it, tunnelIf) },
            "full tunnel teardown",
        )
    }

    /**
     * "Local network access = off" — route [prefixes] into [tunnelIf] instead of the physical link.
     */
    fun addLocalNetworkCapture(tunnelIf: String, prefixes: List<String>): Int {
        if (prefixes.isEmpty()) return 0
        AppLog.i(TAG, "local network access off: capturing ${prefixes.joinToString()} into $tunnelIf")
        return batch(prefixes.map { Command.viaInterface("add", it, tunnelIf) }, "local network capture")
    }

    /** Delete the capture routes for [prefixes]. */
    fun removeLocalNetworkCapture(prefixes: List<String>): Int {
        if (prefixes.isEmpty()) return 0
        // Deletes by prefix only, whatever interface the route uses now.
        return batch(prefixes.map { Command.viaPrefixOnly("delete", it) }, "local network capture teardown")
    }

    /**
     * Test-only: host routes for [ips] via [tunnelIf].
     */
    fun addTestRoutes(tunnelIf: String, ips: List<String>): Int {
        // "/32" makes netArgs emit -host.
        return batch(ips.map { Command.viaInterface("add", "$it/32", tunnelIf) }, "test routes")
    }

    fun removeTestRoutes(ips: List<String>): Int {
        return batch(ips.map { Command.viaPrefixOnly("delete", "$it/32") }, "test route teardown")
    }

    /**
     * Route [prefixes] past the tunnel: via [link]'s next hop, or via its interface when the
     * next hop is unknown.
     */
    fun addBypassRoutes(prefixes: List<LocalNetworkRoutes.Cidr>, link: PhysicalLink): Int {
        if (prefixes.isEmpty()) return 0
        val gw = link.nextHop.trim()
        val commands = if (gw.isEmpty() || gw == "0.0.0.0") {
            prefixes.map { Command.viaInterface("add", it.toString(), link.iface) }
        } else {
            prefixes.map { Command.viaGateway("add", it.toString(), gw) }
        }
        return batch(commands, "RU list bypass")
    }

    /** Delete the bypass routes for [prefixes]. */
    fun removeBypassRoutes(prefixes: List<LocalNetworkRoutes.Cidr>): Int {
        if (prefixes.isEmpty()) return 0
        return batch(prefixes.map { Command.viaPrefixOnly("delete", it.toString()) }, "bypass teardown")
    }

    /**
     * Kill switch: route [prefixes] into loopback so their traffic goes nowhere.
     */
    fun addKillSwitchRoutes(prefixes: List<LocalNetworkRoutes.Cidr>): Int {
        // An empty list needs no check, since batch returns 0 for it.
        return batch(prefixes.map { Command.viaGateway("add", it.toString(), LOOPBACK) }, "kill switch")
    }

    /** Remove the kill-switch routes; only prefixes whose gateway is loopback (or none) are touched. */
    fun removeKillSwitchRoutes(prefixes: List<LocalNetworkRoutes.Cidr>): Int {
        return batch(prefixes.map { Command.deleteIfGateway(it.toString(), LOOPBACK) }, "kill switch teardown")
    }

    // === DNS ===

    /**
     * Point the primary network service's DNS at [dns] through scutil.
     *
     * The service's existing DNS key, if any, is first copied to [DNS_BACKUP_KEY], so [restoreDns]
     * — or [sweepLeftoverDns] after a run that died — can put it back.
     */
    fun setAdapterDns(dns: List<String>) {
        if (dns.isEmpty()) return
        val service = primaryServiceId() ?: run {
            AppLog.w(TAG, "cannot tell which network service is primary — tunnel DNS not applied")
            return
        }
        // Restore any stale backup before taking a new one. Otherwise a run that died with our
        // servers in place would have them copied over the real original, and restoreDns would
        // bring the tunnel DNS back.
        sweepLeftoverDnsBackup(service)
        val ours = dnsKeyFor(service)
        val hadOwn = keyExists(ours)
        val script = buildString {
            if (hadOwn) {
                appendLine("get $ours")
                appendLine("set $DNS_BACKUP_KEY")
            }
            // d.init clears the dictionary that get loaded, so only ServerAddresses is written.
            // "*" makes the servers an array.
            appendLine("d.init")
            appendLine("d.add ServerAddresses * ${dns.joinToString(" ")}")
            appendLine("set $ours")
            appendLine("quit")
        }
        // dnsServiceId is set only on success.
        if (scutil(script)) {
            dnsServiceId = service
            AppLog.i(TAG, "tunnel DNS: ${dns.joinToString()} (service $service, backup=$hadOwn)")
        }
    }

    /**
     * Put the DNS we replaced back: from the backup when there is one, otherwise by removing our key.
     */
    fun restoreDns() {
        val persisted = keyExists(DNS_BACKUP_KEY)
        // Nothing to undo when there is neither a backup key nor a service from this run.
        if (!persisted && dnsServiceId == null) return
        // A backup left by an earlier process is restored onto the current primary service.
        val service = dnsServiceId ?: primaryServiceId() ?: return
        val script = if (persisted) {
            "get $DNS_BACKUP_KEY\nset ${dnsKeyFor(service)}\nremove $DNS_BACKUP_KEY\nquit\n"
        } else {
            // No backup: the service had no DNS key of its own before ours.
            "remove ${dnsKeyFor(service)}\nquit\n"
        }
        if (scutil(script)) {
            AppLog.i(TAG, "DNS restored to service $service (from backup: $persisted)")
        }
        // Cleared even when scutil failed. A backup key that is still present is handled again by
        // the next restoreDns or sweepLeftoverDns.
        dnsServiceId = null
    }

    /**
     * Startup hygiene: a backup left over means a previous run died between overriding DNS and
     * restoring it. Put it back onto the primary service.
     */
    fun sweepLeftoverDns() {
        val service = primaryServiceId() ?: return
        sweepLeftoverDnsBackup(service)
    }

    private fun sweepLeftoverDnsBackup(service: String) {
        if (!keyExists(DNS_BACKUP_KEY)) return
        AppLog.i(TAG, "DNS backup left by an earlier run — restoring it before applying ours")
        scutil("get $DNS_BACKUP_KEY\nset ${dnsKeyFor(service)}\nremove $DNS_BACKUP_KEY\nquit\n")
    }

    /**
     * The `PrimaryService` id from `State:/Network/Global/IPv4`, or null when scutil shows none.
     */
    private fun primaryServiceId(): String? =
        scutilQuery("show State:/Network/Global/IPv4\nquit\n")
            .lineSequence()
            .firstOrNull { "PrimaryService" in it }
            ?.substringAfter(':')
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    /**
     * `show` prints `No such key` rather than failing when the key is absent.
     */
    private fun keyExists(key: String): Boolean =
        !scutilQuery("show $key\nquit\n").contains("No such key")

    private fun dnsKeyFor(serviceId: String) =
        "State:/Network/Service/$serviceId/DNS"

    private fun scutilQuery(script: String): String = try {
        val proc = ProcessBuilder("/usr/sbin/scutil").redirectErrorStream(true).start()
        // Closing stdin after the script ends scutil's input. Output is read to the end before
        // waiting, so a full pipe cannot stall the process.
        proc.outputStream.bufferedWriter().use { it.write(script) }
        val out = proc.inputStream.bufferedReader().readText()
        if (!proc.waitFor(SCUTIL_TIMEOUT_SEC, TimeUnit.SECONDS)) proc.destroyForcibly()
        out
    } catch (t: Throwable) {
        AppLog.w(TAG, "scutil did not start: ${t.message}")
        ""
    }

    /**
     * Returns whether scutil finished the script in time with exit code 0.
     */
    private fun scutil(script: String): Boolean {
        return try {
            val proc = ProcessBuilder("/usr/sbin/scutil").redirectErrorStream(true).start()
            proc.outputStream.bufferedWriter().use { it.write(script) }
            val out = proc.inputStream.bufferedReader().readText()
            val done = proc.waitFor(SCUTIL_TIMEOUT_SEC, TimeUnit.SECONDS)
            // A timed-out scutil is killed and counts as failed, even if part of the script ran.
            if (!done) { proc.destroyForcibly(); AppLog.w(TAG, "scutil did not answer within ${SCUTIL_TIMEOUT_SEC}s"); return false }
            if (proc.exitValue() != 0) {
                AppLog.w(TAG, "scutil returned ${proc.exitValue()}: ${out.trim().take(200)}")
                return false
            }
            true
        } catch (t: Throwable) {
            AppLog.w(TAG, "scutil did not start: ${t.message}")
            false
        }
    }

    /**
     * Apply [commands] in one process: the bundled native route helper when it is there, otherwise
     * a shell script of `/sbin/route` calls. Null entries were refused as malformed.
     * Returns the number of routes reported as applied.
     */
    private fun batch(commands: List<Command?>, what: String): Int {
        val valid = commands.filterNotNull()
        // Null entries are prefixes, gateways or interfaces the validators refused.
        val malformed = commands.size - valid.size
        if (malformed > 0) AppLog.w(TAG, "$what: $malformed prefixes refused as malformed")
        if (valid.isEmpty()) return 0

        val started = System.currentTimeMillis()
        val helper = NativeBinaries.routeHelper
        val output = if (helper.isFile) {
            val payload = valid.joinToString("\n") { it.helperLine } + "\n"
            feed(listOf(helper.absolutePath), payload, what)
        } else {
            // Fallback without the helper: one /sbin/route call per line, through /bin/sh.
            AppLog.w(TAG, "${helper.absolutePath} is missing — routes go through /sbin/route, hundreds of times slower")
            feed(listOf("/bin/sh", "-s"), buildBatchScript(valid.map { it.line }), what)
        } ?: return 0

        // The shell script reports only ok, fail and denied, so missing and skipped stay 0 unless
        // the helper prints them. Output without a RESULT line gives all zeros.
        val result = parseBatchResult(output)
        val elapsed = System.currentTimeMillis() - started
        if (result.denied > 0) {
            AppLog.w(TAG, "$what: ${result.denied} routes refused on permissions — the process needs root")
        }
        AppLog.i(
            TAG,
            "$what: ${result.ok} routes in ${elapsed}ms" +
                (if (result.missing > 0) ", ${result.missing} were not in the table" else "") +
                (if (result.skipped > 0) ", ${result.skipped} not ours — left alone" else "") +
                (if (result.failed > 0) " (${result.failed} FAILED)" else ""),
        )
        return result.ok
    }

    /**
     * Pipe [input] into [cmd] and return what it printed.
     */
    private fun feed(cmd: List<String>, input: String, what: String): String? = try {
        val proc = ProcessBuilder(cmd).redirectErrorStream(true).start()
        proc.outputStream.bufferedWriter().use { it.write(input) }
        val out = proc.inputStream.bufferedReader().readText()
        if (!proc.waitFor(BATCH_TIMEOUT_SEC, TimeUnit.SECONDS)) {
            // The process is killed on timeout, but whatever it printed is still returned and
            // parsed.
            proc.destroyForcibly()
            AppLog.w(TAG, "$what: ${cmd.first()} did not finish within ${BATCH_TIMEOUT_SEC}s")
        }
        out
    } catch (t: Throwable) {
        AppLog.w(TAG, "$what: could not start ${cmd.first()}: ${t.message}")
        null
    }

    /**
     * One route operation, in both forms the two backends need: [helperLine] for the native
     * helper, [line] for the shell script fallback.
     */
    internal class Command private constructor(
        val helperLine: String,
        val line: String,
    ) {
        companion object {
            /** Add or delete a route for [prefix] into [iface]. */
            fun viaInterface(op: String, prefix: String, iface: String): Command? {
                // Only digits, dots and slashes in prefixes, and only letters and digits in
                // interface names, reach either backend. This keeps quotes, spaces and shell
                // metacharacters out of the /bin/sh script built from line.
                if (!prefix.isSafePrefix() || !iface.isSafeIface()) return null
                return Command(
                    helperLine = "${sign(op)} $prefix if $iface",
                    line = "ri $op ${netArgs(prefix)} -interface $iface",
                )
            }

            /** Add or delete a route for [prefix] via [gateway], an IPv4 address. */
            fun viaGateway(op: String, prefix: String, gateway: String): Command? {
                if (!prefix.isSafePrefix() || !gateway.isSafePrefix()) return null
                return Command(
                    helperLine = "${sign(op)} $prefix gw $gateway",
                    line = "ri $op ${netArgs(prefix)} $gateway",
                )
            }

            /**
             * Delete the host route to [address] only while it still goes through [gateway], or,
             * when no gateway is given, through [iface]. Null when neither is given.
             */
            fun deleteIfOurs(address: String, gateway: String?, iface: String?): Command? {
                if (!address.isSafePrefix()) return null
                if (gateway != null && !gateway.isSafePrefix()) return null
                if (iface != null && !iface.isSafeIface()) return null
                return when {
                    // "=" asks the helper to delete only while the route still matches; rx and rxi
                    // make the same check in the shell fallback.
                    gateway != null -> Command("= $address/32 gw $gateway", "rx $address $gateway")
                    iface != null -> Command("= $address/32 if $iface", "rxi $address $iface")
                    else -> null
                }
            }

            /** Delete by gateway + prefix — only used by kill-switch cleanup. */
            fun deleteIfGateway(prefix: String, gateway: String): Command? {
                if (!prefix.isSafePrefix() || !gateway.isSafePrefix()) return null
                return Command("= $prefix gw $gateway", "rxg ${prefix.substringBefore('/')} $prefix $gateway")
            }

            /** Add or delete by prefix alone. */
            fun viaPrefixOnly(op: String, prefix: String): Command? {
                if (!prefix.isSafePrefix()) return null
                return Command("${sign(op)} $prefix", "ri $op ${netArgs(prefix)}")
            }

            /**
             * Every op other than "delete" becomes an add.
             */
            private fun sign(op: String): String =
                if (op == "delete") "-" else "+"

            private fun netArgs(prefix: String): String {
                val len = prefix.substringAfter('/', "32").toIntOrNull() ?: 32
                val base = prefix.substringBefore('/')
                return if (len == 32) "-host $base" else "-net $prefix"
            }

            private fun String.isSafePrefix(): Boolean =
                isNotEmpty() && length <= 18 && all { it.isDigit() || it == '.' || it == '/' }
            private fun String.isSafeIface(): Boolean =
                isNotEmpty() && length <= 16 && all { it.isLetterOrDigit() }
        }
    }

    internal data class BatchResult(
        val ok: Int,
        val failed: Int,
        val denied: Int,
        val missing: Int = 0,
        val skipped: Int = 0,
    )

    /**
     * The batch script for `/bin/sh -s`, exposed so it is testable without root.
     *
     * - `ri` runs one `route` call and counts it as ok or failed instead of stopping; a failure
     *   whose output mentions permission is also counted as denied.
     * - `rx` deletes a host route only while its gateway is still the given one; `rxi` only while
     *   it points into the given interface, matched as the exact last field.
     * - `rxg` deletes a network route only when `route get` reports the given gateway, or none.
     * - The last line reports the counts as `RESULT ok=… fail=… denied=…`.
     */
    internal fun buildBatchScript(
        lines: List<String>,
        routeBin: String = ROUTE_BIN,
        netstatBin: String = NETSTAT_BIN,
    ): String = buildString {
        appendLine("ok=0; fail=0; denied=0")
        appendLine("ri() {")
        appendLine("  if out=$($routeBin -n \"\$@\" 2>&1); then")
        appendLine("    ok=\$((ok+1))")
        appendLine("  else")
        appendLine("    fail=\$((fail+1))")
        /**
         * Matches "Permission" and "permission". A denied route is counted in fail as well as in
         * denied.
         */
        appendLine("    case \"\$out\" in *ermission*) denied=\$((denied+1));; esac")
        appendLine("  fi")
        appendLine("}")
        /**
         * In netstat -rn -f inet the columns are Destination, Gateway, Flags, Netif, so $4 is the
         * interface. exit stops at the first matching destination.
         */
        appendLine("row() { $netstatBin -rn -f inet | awk -v d=\"\$1\" '\$1==d {print \$2\" \"\$4; exit}'; }")
        appendLine("rx() { r=\$(row \"\$1\"); [ -n \"\$r\" ] || return 0; case \"\$r\" in \"\$2 \"*) ri delete -host \"\$1\";; esac; }")
        /**
         * The interface must be the whole last field, so en1 does not match en10.
         */
        appendLine("rxi() { r=\$(row \"\$1\"); [ -n \"\$r\" ] || return 0; case \"\$r\" in *\" \$2\") ri delete -host \"\$1\";; esac; }")
        /**
         * Deletes when route get reports the expected gateway or no gateway line at all. Any other
         * gateway leaves the prefix alone.
         */
        appendLine("rxg() { g=\$($routeBin -n get \"\$1\" 2>/dev/null | awk '\$1==\"gateway:\"{print \$2; exit}'); case \"\$g\" in \"\$3\"|\"\") ri delete -net \"\$2\";; esac; }")
        lines.forEach { appendLine(it) }
        appendLine("echo \"RESULT ok=\$ok fail=\$fail denied=\$denied\"")
    }

    internal fun parseBatchResult(output: String): BatchResult {
        // The last RESULT line wins, so route or helper output printed before it is not read as
        // the counts.
        val line = output.lineSequence().lastOrNull { it.trimStart().startsWith("RESULT ") }.orEmpty()
        return BatchResult(
            ok = line.field("ok"),
            failed = line.field("fail"),
            denied = line.field("denied"),
            missing = line.field("missing"),
            skipped = line.field("skipped"),
        )
    }

    private fun String.field(name: String): Int =
        substringAfter("$name=", "").substringBefore(' ').trim().toIntOrNull() ?: 0

    private fun run(vararg cmd: String) {
        try {
            val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            p.waitFor()
            // A non-zero exit is only logged. Callers are not told the command failed.
            if (p.exitValue() != 0) {
                AppLog.w(TAG, "cmd non-zero ${p.exitValue()} (${cmd.joinToString(" ")}): ${out.trim()}")
            }
        } catch (t: Throwable) {
            AppLog.w(TAG, "cmd error ${cmd.joinToString(" ")}", t)
        }
    }

    private fun capture(vararg cmd: String): String = try {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        out
    } catch (t: Throwable) {
        AppLog.w(TAG, "cmd error ${cmd.joinToString(" ")}: ${t.message}")
        ""
    }

    private const val TAG = "MacOsNetwork"
    private const val ROUTE_BIN = "/sbin/route"
    private const val NETSTAT_BIN = "/usr/sbin/netstat"
    private const val LOOPBACK = "127.0.0.1"

    private const val BATCH_TIMEOUT_SEC = 120L
    private const val SCUTIL_TIMEOUT_SEC = 10L
    /**
     * Where the DNS we displaced is kept until [restoreDns] puts it back.
     */
    private const val DNS_BACKUP_KEY = "State:/Network/Service/app.alrinor.vpn/DNSBackup"

    private val WHITESPACE = Regex("\\s+")
    /**
     * Lowercase letters, ending in a digit: "en0", "utun3".
     */
    private val IFACE_NAME = Regex("[a-z][a-z0-9]*[0-9]")
    /** An IPv6 gateway, optionally carrying its scope as `%iface`. */
    private val IPV6_GATEWAY = Regex("[0-9A-Fa-f:.]+(%[a-z][a-z0-9]*[0-9])?")

}
