package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.desktop.DesktopPaths
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.LocalNetworkRoutes
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit

/**
 * Network setup through the system `ip` command.
 *
 * `ip -batch` is used for anything bulk, so a whole route set costs one
 * `ip` process instead of one per route.
 */
internal object LinuxNetwork {

    /**
     * Whether the tunnel may apply routes and the adapter address itself.
     * Set ALRINOR_TUNNEL_APPLY_NETWORK to "false" to turn it off.
     */
    val applyNetwork =
        System.getenv("ALRINOR_TUNNEL_APPLY_NETWORK")
            ?.lowercase() != "false"

    private val IP = listOf("/usr/sbin/ip", "/sbin/ip", "/usr/bin/ip", "/bin/ip")
        .firstOrNull { File(it).canExecute() } ?: "ip"

    // systemd-resolved. Looked up at both places it is usually installed.
    private val RESOLVECTL = listOf("/usr/bin/resolvectl", "/bin/resolvectl")
        .firstOrNull { File(it).canExecute() } ?: "/usr/bin/resolvectl"

    // The fallback for systems without resolved: a plain /etc/resolv.conf.
    private val RESOLV_CONF = File("/etc/resolv.conf")

    // NetworkManager's own copy of the resolver output, used to rebuild
    // /etc/resolv.conf when our file is still in place with no backup.
    private val NM_RESOLV_CONF = File("/run/NetworkManager/resolv.conf")

    private const val RESOLV_MARKER = "# AlriNor VPN"

    // Full-tunnel route set: four /2 quarters that together cover all of IPv4.
    private val FULL_TUNNEL_PREFIXES =
        listOf("0.0.0.0/2", "64.0.0.0/2", "128.0.0.0/2", "192.0.0.0/2")

    // The two halves of IPv6, blackholed while connected.
    private val IPV6_HALVES = listOf("::/1", "8000::/1")

    private const val API_PATH_TABLE = 5297
    private const val API_PATH_MAIN_PRIORITY = 5296
    // How many per-network rules the API path teardown clears.
    private const val MAX_LAN_RULES = 8

    // Interface name prefixes treated as tunnels when finding the physical uplink.
    private val TUNNEL_PREFIXES = listOf(
        "alrinor", "tun", "wg", "awg", "utun", "ppp", "tap",
        "zt", "tailscale", "nordlynx", "proton"
    )

    /**
     * How long a batch may run before ip(8) is killed.
     */
    private const val BATCH_TIMEOUT_SEC = 120L
    private const val CMD_TIMEOUT_SEC = 10L

    /**
     * The host part of a "host:port" endpoint as an address `ip route`
     * accepts; the host itself when it does not resolve.
     */
    fun resolveHost(hostPort: String): String {
        val host = hostPort.substringBeforeLast(':').trim('[', ']')
        // On a resolution failure the bare host is returned unchanged; Command.isSafe then decides
        // whether it reaches ip(8).
        return runCatching { InetAddress.getByName(host).hostAddress }.getOrDefault(host)
    }

    /**
     * The uplink: the next hop, the interface, and its attached networks.
     */
    data class PhysicalLink(
        val nextHop: String,
        val iface: String,
        val addresses: List<LocalNetworkRoutes.Cidr>
    )

    /**
     * The lowest-metric IPv4 default route that is not a tunnel.
     */
    fun physicalLink(): PhysicalLink? {
        /**
         * Tunnel interfaces are skipped so the lowest metric is taken among physical links only.
         */
        val route = IpOutput.defaultRoutes(capture(IP, "-4", "route", "show", "default"))
            .filterNot { isTunnel(it.iface) }
            .minByOrNull { it.metric }
        if (route == null) {
            AppLog.w("LinuxNetwork", "no physical default route")
            return null
        }
        val addrs = interfaceSubnets(route.iface)
        AppLog.i("LinuxNetwork", "uplink: ${route.iface} gateway ${route.gateway ?: "on-link"} subnets ${addrs.joinToString()}")
        /**
         * An empty nextHop means on-link; viaLink and addApiPath treat it that way.
         */
        return PhysicalLink(route.gateway.orEmpty(), route.iface, addrs)
    }

    /**
     * /32 addresses are skipped; they have no attached network to route.
     */
    fun interfaceSubnets(iface: String): List<LocalNetworkRoutes.Cidr> =
        IpOutput.addresses(capture(IP, "-o", "-4", "addr", "show", "dev", iface))
            .filter { it.iface == iface && it.prefixLength < 32 }
            .mapNotNull { LocalNetworkRoutes.parse("${it.address}/${it.prefixLength}") }

    /**
     * Every IPv4 address on every interface.
     */
    internal fun allAddresses(): List<IpOutput.Address> =
        IpOutput.addresses(capture(IP, "-o", "-4", "addr", "show"))

    /**
     * A plain prefix match: any interface whose name starts with one of these, such as "tun0",
     * counts.
     */
    fun isTunnel(iface: String): Boolean = TUNNEL_PREFIXES.any { iface.startsWith(it) }

    /**
     * Brings the adapter up and assigns its address as a /32; the prefix
     * given in the config is dropped.
     */
    fun setAdapter(tunnelIf: String, cidr: String, mtu: Int) {
        val address = cidr.substringBefore('/')
        if (address.isEmpty()) AppLog.w("LinuxNetwork", "no adapter address in the config")

        // listOfNotNull drops refused commands here, so batch does not count them as dropped. With
        // an empty address, only the link line runs.
        val cmds = listOfNotNull(
            Command.of("address add $address/32 dev $tunnelIf", address, tunnelIf),
            Command.of("link set dev $tunnelIf mtu $mtu up", tunnelIf)
        )
        batch(cmds, "adapter")
    }

    fun addEndpointBypass(endpointIp: String, link: PhysicalLink): Int = batch(
        listOf(viaLink("add", "$endpointIp/32", link)),
        "endpoint bypass"
    )

    fun removeEndpointBypass(endpointIp: String, link: PhysicalLink): Int = batch(
        listOf(viaLink("del", "$endpointIp/32", link)),
        "endpoint bypass teardown"
    )

    /**
     * Each /2 is more specific than the default route, so together they win over it without
     * removing it. The /32 endpoint bypass is more specific still.
     */
    fun addFullTunnelRoutes(tunnelIf: String): Int {
        val cmds = FULL_TUNNEL_PREFIXES.map { prefix ->
            Command.of("route add $prefix dev $tunnelIf", prefix, tunnelIf)
        }
        return batch(cmds, "full tunnel")
    }

    fun removeFullTunnelRoutes(tunnelIf: String): Int {
        val cmds = FULL_TUNNEL_PREFIXES.map { prefix ->
            Command.of("route del $prefix dev $tunnelIf", prefix, tunnelIf)
        }
        return batch(cmds, "full tunnel teardown")
    }

    // With local network access off, the given LAN prefixes are routed into
    // the tunnel.
    fun addLocalNetworkCapture(tunnelIf: String, prefixes: List<String>): Int {
        // Returns 0 without starting ip(8).
        if (prefixes.isEmpty()) return 0
        AppLog.i("LinuxNetwork", "local network access off: capturing ${prefixes.joinToString()} into $tunnelIf")
        val cmds = prefixes.map { prefix ->
            Command.of("route add $prefix dev $tunnelIf", prefix, tunnelIf)
        }
        return batch(cmds, "local network capture")
    }

    fun removeLocalNetworkCapture(tunnelIf: String, prefixes: List<String>): Int {
        if (prefixes.isEmpty()) return 0
        val cmds = prefixes.map { prefix ->
            Command.of("route del $prefix dev $tunnelIf", prefix, tunnelIf)
        }
        return batch(cmds, "local network capture teardown")
    }

    /**
     * Routes the whole set out the physical link, in one batch.
     */
    fun addBypassRoutes(prefixes: List<LocalNetworkRoutes.Cidr>, link: PhysicalLink): Int =
        batch(prefixes.map { viaLink("add", it.toString(), link) }, "RU list bypass")

    /**
     * Removes what [addBypassRoutes] added.
     */
    fun removeBypassRoutes(prefixes: List<LocalNetworkRoutes.Cidr>, link: PhysicalLink): Int =
        batch(prefixes.map { viaLink("del", it.toString(), link) }, "bypass teardown")

    /** Blackholes all IPv6 traffic. */
    fun blockIpv6(): Int {
        // ::/1 and 8000::/1 outrank a ::/0 default route without deleting it.
        val cmds = IPV6_HALVES.map { Command.of("route add blackhole $it", it) }
        return batch(cmds, "ipv6 block")
    }

    fun unblockIpv6(): Int {
        val cmds = IPV6_HALVES.map { Command.of("route del blackhole $it", it) }
        return batch(cmds, "ipv6 block teardown")
    }

    /**
     * The route the system uses to reach the node, or null when there is none.
     */
    fun ipv6RouteTo(node: Inet6Address): Ipv6HostRoute? {
        val address = node.hostAddress
        val route = IpOutput.routeGet6(address, capture(IP, "-6", "route", "get", address))
        if (route == null) {
            AppLog.w("LinuxNetwork", "node $address: no IPv6 route to it, the IPv6 trap stays whole")
        }
        return route
    }

    fun addIpv6EndpointBypass(route: Ipv6HostRoute): Int =
        batch(listOf(ipv6HostRoute("add", route)), "ipv6 endpoint bypass")

    fun removeIpv6EndpointBypass(route: Ipv6HostRoute): Int =
        batch(listOf(ipv6HostRoute("del", route)), "ipv6 endpoint bypass teardown")

    // A /128 host route to the node through its own hop and interface.
    internal fun ipv6HostRoute(op: String, route: Ipv6HostRoute): Command? {
        // A /128 host route outranks the ::/1 blackholes for this one address.
        val host = "${route.address}/128"
        val gateway = route.gateway
        return if (gateway == null) {
            Command.of("route $op $host dev ${route.iface}", host, route.iface)
        } else {
            Command.of("route $op $host via $gateway dev ${route.iface}", host, gateway, route.iface)
        }
    }

    /**
     * Sends traffic sourced from the uplink's IPv4 address through its own
     * routing table, out the physical link; the uplink's own networks stay
     * on the main table.
     */
    fun addApiPath(link: PhysicalLink): Int {
        // Clears rules from any earlier call so repeated calls don't pile up duplicates. This runs
        // even when no IPv4 address is found below and 0 is returned.
        removeApiPath()
        // Only the first IPv4 address is used as the rule source.
        val addressCidr = link.addresses.filterNot { ':' in it.address }.firstOrNull() ?: return 0
        val source = addressCidr.address ?: return 0
        val gateway = link.nextHop.trim()
        val routeCommand = if (gateway.isNotEmpty() && gateway != "0.0.0.0") {
            Command.of("route replace default via $gateway dev ${link.iface} table $API_PATH_TABLE", gateway, link.iface)
        } else {
            Command.of("route replace default dev ${link.iface} table $API_PATH_TABLE", link.iface)
        }
        // Two addresses in the same subnet yield one rule.
        val localRules = link.addresses.filterNot { ':' in it.address }
            .mapNotNull { networkOf(it) }
            .distinct()
            .map { network ->
                Command.of(
                    "rule add from $source/32 to $network lookup main priority $API_PATH_MAIN_PRIORITY",
                    source,
                    network
                )
            }
        // The local-network rules at priority 5296 are consulted before the from-source rule at
        // 5297. That keeps the uplink's own subnets on the main table.
        return batch(
            listOf(routeCommand) + localRules + Command.of("rule add from $source/32 lookup $API_PATH_TABLE priority 5297", source),
            "api path"
        )
    }

    fun removeApiPath(): Int {
        val cmds = buildList {
            // Each "rule del priority" removes one matching rule. Eight deletions clear up to
            // eight local-network rules; extra deletions fail and -force moves on.
            repeat(MAX_LAN_RULES) { add(Command.of("rule del priority $API_PATH_MAIN_PRIORITY")) }
            add(Command.of("rule del priority 5297"))
            add(Command.of("route flush table $API_PATH_TABLE"))
        }
        return batch(cmds, "api path teardown")
    }

    internal fun networkOf(cidr: LocalNetworkRoutes.Cidr): String? {
        val octets = cidr.address.split('.').mapNotNull { it.toIntOrNull() }
        if (octets.size != 4 || cidr.prefixLength !in 0..32) return null
        val value = octets.fold(0L) { acc, octet -> (acc shl 8) or octet.toLong() }
        val mask = if (cidr.prefixLength == 0) 0L else (0xffff_ffffL shl (32 - cidr.prefixLength)) and 0xffff_ffffL
        val network = value and mask
        return "${(network shr 24) and 0xff}.${(network shr 16) and 0xff}." +
            "${(network shr 8) and 0xff}.${network and 0xff}/${cidr.prefixLength}"
    }

    /**
     * Blackholes the given prefixes as the kill switch.
     */
    fun addKillSwitchRoutes(prefixes: List<LocalNetworkRoutes.Cidr>): Int = batch(
        prefixes.map { Command.of("route add blackhole $it", it.toString()) },
        "kill switch"
    )

    fun removeKillSwitchRoutes(prefixes: List<LocalNetworkRoutes.Cidr>): Int = batch(
        prefixes.map { Command.of("route del blackhole $it", it.toString()) },
        "kill switch teardown"
    )

    /**
     * Whether any of the prefixes still has a blackhole route.
     *
     * Null when the table could not be read.
     */
    fun killSwitchArmed(prefixes: List<LocalNetworkRoutes.Cidr>): Boolean? {
        // Only a failure to start ip(8) gives null; the exit code is not checked.
        val listing = runCatching {
            captureOrThrow(IP, "-4", "route", "show", "type", "blackhole")
        }.getOrNull() ?: return null
        // Each line's first token after "blackhole" is taken as the installed prefix.
        val installed = listing.lineSequence()
            .map { it.trim().removePrefix("blackhole ").substringBefore(' ') }
            .toSet()
        return prefixes.any { it.toString() in installed }
    }

    private fun resolvedActive(): Boolean =
        File(RESOLVECTL).canExecute() && File("/run/systemd/resolve/stub-resolv.conf").exists()

    /**
     * Points the system resolver at the tunnel's DNS servers: through
     * systemd-resolved when it runs, otherwise through /etc/resolv.conf.
     * Servers that fail [Command.Companion.isSafe] are skipped.
     */
    fun setDns(tunnelIf: String, dns: List<String>) {
        // If every server is refused, the system resolver is left as it is.
        val servers = dns.filter { Command.isSafe(it) }
        if (servers.isEmpty()) return

        if (resolvedActive()) {
            run(RESOLVECTL, "dns", tunnelIf, *servers.toTypedArray())
            // The "~." routing domain sends lookups for every domain to this link.
            run(RESOLVECTL, "domain", tunnelIf, "~.")
            run(RESOLVECTL, "default-route", tunnelIf, "yes")
            AppLog.i("LinuxNetwork", "tunnel DNS via systemd-resolved on $tunnelIf: ${servers.joinToString()}")
        } else {
            replaceResolvConf(servers)
        }
    }

    fun restoreDns(tunnelIf: String) {
        // The sweep runs either way, undoing an /etc/resolv.conf change from a session without
        // resolved.
        if (resolvedActive()) run(RESOLVECTL, "revert", tunnelIf)
        sweepLeftoverDns()
    }

    /**
     * Undoes /etc/resolv.conf changes an earlier session left behind, such
     * as after a crash before [restoreDns].
     */
    fun sweepLeftoverDns() = sweepLeftoverDns(RESOLV_CONF, resolvBackup, NM_RESOLV_CONF)

    internal fun sweepLeftoverDns(conf: File, backup: File, nmCopy: File) {
        // NOFOLLOW_LINKS makes a backup that is a symlink count as present even when its target is
        // gone.
        if (Files.exists(backup.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            runCatching {
                when {
                    // A backup that is itself our file holds nothing to restore.
                    isOurs(backup) -> Files.delete(backup.toPath())
                    // Another program rewrote the file while connected: keep its version.
                    conf.exists() && !isOurs(conf) -> {
                        Files.delete(backup.toPath())
                        AppLog.i("LinuxNetwork", "/etc/resolv.conf rewritten by another program while connected — left as is")
                    }
                    // Files.move moves a symlink itself rather than its target.
                    else -> {
                        Files.move(backup.toPath(), conf.toPath(), StandardCopyOption.REPLACE_EXISTING)
                        AppLog.i("LinuxNetwork", "/etc/resolv.conf restored from backup")
                    }
                }
            }.onFailure { AppLog.w("LinuxNetwork", "could not restore /etc/resolv.conf: ${it.message}") }
        }

        // Our file is still in place with no backup to restore it from:
        // rebuild it from NetworkManager's copy.
        if (!isOurs(conf)) return
        runCatching {
            // A missing NetworkManager copy, or one that is itself our file, throws here and ends
            // in the warning below; conf is left untouched.
            check(nmCopy.exists() && !isOurs(nmCopy)) { "no NetworkManager copy at $nmCopy" }
            conf.writeText(nmCopy.readText())
            AppLog.i("LinuxNetwork", "orphaned /etc/resolv.conf rebuilt from NetworkManager's copy")
        }.onFailure {
            AppLog.w("LinuxNetwork", "/etc/resolv.conf still points at the gone tunnel: ${it.message}")
        }
    }

    /**
     * An unreadable or empty file counts as not ours.
     */
    private fun isOurs(file: File): Boolean =
        runCatching { file.useLines { it.firstOrNull()?.startsWith(RESOLV_MARKER) == true } }
            .getOrDefault(false)

    private fun replaceResolvConf(servers: List<String>) {
        // Restores any leftover backup first. Otherwise the move below would replace the real
        // original in the backup with our own marked file.
        sweepLeftoverDns()
        runCatching {
            resolvBackup.parentFile?.mkdirs()
            // A move rather than a copy keeps a symlinked /etc/resolv.conf as the link itself. If
            // the write below then fails, the next sweep finds no conf and moves the backup back.
            Files.move(RESOLV_CONF.toPath(), resolvBackup.toPath(), StandardCopyOption.REPLACE_EXISTING)
            RESOLV_CONF.writeText(buildString {
                // The marker must stay on the first line; isOurs checks only that line.
                append("$RESOLV_MARKER — restored on disconnect\n")
                servers.forEach { append("nameserver $it\n") }
            })
            AppLog.i("LinuxNetwork", "tunnel DNS via /etc/resolv.conf (no systemd-resolved): ${servers.joinToString()}")
        }.onFailure {
            AppLog.w("LinuxNetwork", "could not replace /etc/resolv.conf — tunnel DNS not applied: ${it.message}")
        }
    }

    private val resolvBackup get() = File(DesktopPaths.sharedDataDir, "resolv.conf.backup")

    /**
     * One `ip -batch` command line. It is only built when every value put
     * into it passes [Companion.isSafe], so no value can split the line into
     * further commands.
     */
    class Command private constructor(val line: String) {
        companion object {
            /**
             * Null when any value is refused; batch counts such entries as dropped.
             */
            fun of(line: String, vararg values: String): Command? =
                if (values.all { isSafe(it) }) Command(line) else null

            // Non-empty, at most 43 characters, only letters, digits and . : / -
            fun isSafe(value: String): Boolean =
                value.isNotEmpty() && value.length <= 43 &&
                    value.all { it.isLetterOrDigit() || it == '.' || it == ':' || it == '/' || it == '-' }
        }
    }

    /** The bypass prefix has to flow out the physical link, not the tunnel. */
    private fun viaLink(op: String, prefix: String, link: PhysicalLink): Command? {
        val gateway = link.nextHop.trim()
        return if (gateway.isNotEmpty() && gateway != "0.0.0.0") {
            Command.of("route $op $prefix via $gateway dev ${link.iface}", prefix, gateway, link.iface)
        } else {
            // No gateway: the uplink is on-link.
            Command.of("route $op $prefix dev ${link.iface}", prefix, link.iface)
        }
    }

    /**
     * Runs a set of commands through `ip -batch` in one process, going on
     * past failed lines.
     *
     * @return how many commands took effect.
     */
    private fun batch(commands: List<Command?>, what: String): Int {
        val valid = commands.filterNotNull()
        val dropped = commands.size - valid.size
        if (dropped > 0) AppLog.w("LinuxNetwork", "$what: $dropped entries refused as malformed")
        if (valid.isEmpty()) return 0

        val started = System.currentTimeMillis()
        val output = runCatching {
            val file = File.createTempFile("alrinor-ip", ".batch")
            try {
                // -force keeps going past a failed line.
                file.writeText(valid.joinToString(separator = "\n", postfix = "\n") { it.line })
                val process = ProcessBuilder(IP, "-force", "-batch", file.absolutePath)
                    .redirectErrorStream(true)
                    .start()
                // The output is read to end of stream before waitFor, so a chatty ip(8) cannot
                // block on a full pipe; the timeout only starts once its output is closed.
                val text = process.inputStream.bufferedReader().use { it.readText() }
                // On timeout the process is killed, but what it printed is still parsed.
                if (!process.waitFor(BATCH_TIMEOUT_SEC, TimeUnit.SECONDS)) process.destroyForcibly()
                text
            } finally {
                // The temp file is deleted even when starting ip(8) fails.
                file.delete()
            }
        }.getOrElse {
            AppLog.w("LinuxNetwork", "$what: could not start $IP: ${it.message}")
            // Returns from batch itself, since getOrElse is inline.
            return 0
        }

        val failed = IpOutput.failedCount(output)
        // Without CAP_NET_ADMIN every command fails the same way.
        if ("Operation not permitted" in output) {
            AppLog.w("LinuxNetwork", "$what: refused on permissions — the process needs root")
        }
        AppLog.i("LinuxNetwork", "$what: ${valid.size - failed} of ${valid.size} in ${System.currentTimeMillis() - started}ms")
        return valid.size - failed
    }

    private fun run(vararg cmd: String) {
        runCatching {
            val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            val out = process.inputStream.bufferedReader().use { it.readText() }
            // The early return skips exitValue, which throws while the process is still alive.
            if (!process.waitFor(CMD_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return@runCatching
            }
            if (process.exitValue() != 0) {
                AppLog.w("LinuxNetwork", "cmd non-zero ${process.exitValue()} (${cmd.joinToString(" ")}): ${out.trim().take(200)}")
            }
        }.onFailure { AppLog.w("LinuxNetwork", "cmd error ${cmd.joinToString(" ")}: ${it.message}") }
    }

    /**
     * On failure this returns "", which the parsers read as no entries; for example, physicalLink
     * then returns null.
     */
    internal fun capture(vararg cmd: String): String =
        runCatching { captureOrThrow(*cmd) }
            .getOrElse { AppLog.w("LinuxNetwork", "cmd error ${cmd.joinToString(" ")}: ${it.message}"); "" }

    private fun captureOrThrow(vararg cmd: String): String {
        val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().use { it.readText() }
        // The output is returned even when the process had to be killed.
        if (!process.waitFor(CMD_TIMEOUT_SEC, TimeUnit.SECONDS)) process.destroyForcibly()
        return out
    }

    private const val TAG = "LinuxNetwork"
}
