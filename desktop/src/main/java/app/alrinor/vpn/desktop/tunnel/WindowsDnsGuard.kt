package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.LocalNetworkRoutes
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.math.BigInteger
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Windows Firewall guard against DNS leaks while the tunnel is up.
 *
 * When connecting:
 *  1. Global IPv6 (`2000::/3`) is blocked outbound, except for the node's own resolved
 *     IPv6 address when one is given.
 *  2. Outbound port 53 (UDP and TCP) is blocked, **except** to the allowed resolver ranges,
 *     loopback, and resolvers that other tunnels' interfaces carry. All IPv6 on port 53 is
 *     blocked as well.
 *
 * While connected, the other tunnels' resolvers are re-read periodically and the rule is
 * updated when that set changes.
 *
 * `netsh` is invoked with explicit argv (no shell string), so the argument is safe.
 */
object WindowsDnsGuard {
    const val RULE_NAME = "AlriNorVPN-DnsGuard"
    const val ALL_IPV6 = "::-ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff"
    internal const val GLOBAL_IPV6 = "2000::-3fff:ffff:ffff:ffff:ffff:ffff:ffff:ffff"
    /**
     * 0x2000 << 112 is 2000:: and (0x4000 << 112) − 1 is 3fff:ffff:…:ffff, matching GLOBAL_IPV6.
     */
    private val GLOBAL_IPV6_FIRST = BigInteger.valueOf(0x2000).shiftLeft(112)
    private val GLOBAL_IPV6_LAST = BigInteger.valueOf(0x4000).shiftLeft(112) - BigInteger.ONE
    private const val TAG = "WinDnsGuard"
    private const val REFRESH_SECONDS = 10L
    private const val INTERFACES_KEY = "SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters\\Interfaces"
    private const val MAX = 0xFFFFFFFFL

    // Always allowed as a DNS destination.
    private val LOOPBACK = LocalNetworkRoutes.Cidr("127.0.0.0", 8)

    private val lock = Any()
    @Volatile private var base: List<LocalNetworkRoutes.Cidr>? = null
    @Volatile private var foreign: List<LocalNetworkRoutes.Cidr> = emptyList()
    private var refresherStarted = false
    @Volatile private var rulesMayExist = true // true at start: sweep once for the previous run

    /**
     * Install the guard. Safely re-runnable: any previous rules are removed first.
     *
     * [exemptIpv6] is the node's own resolved address (see the class doc).
     */
    fun install(
        allowed: List<LocalNetworkRoutes.Cidr>,
        exemptIpv6: Inet6Address? = null,
    ) = synchronized(lock) {
        // If the other adapters' resolvers cannot be read, they stay blocked.
        val others = runCatching { foreignTunnelResolvers() }.getOrElse { e ->
            AppLog.w(TAG, "dns guard: could not read other adapters' resolvers, keeping them closed: ${e.message}")
            // Empty means other tunnels' resolvers fall inside the block.
            emptyList()
        }
        // Read before remove(), which clears base and foreign; both are set only after the new
        // rules are added.
        val remote = blockedRemoteIps(allowed + LOOPBACK + others)
        // Deleting by name first keeps repeated installs from stacking duplicate rules.
        remove()
        rulesMayExist = true // we will create rules, so remove() must be allowed to delete them
        // One rule per protocol, all under RULE_NAME so a single delete or set reaches them.
        val port53Rules = listOf("UDP", "TCP").map { addRuleCommand(it, remote) }
        WindowsNetwork.runAll(port53Rules + listOf(ipv6RuleCommand(exemptIpv6))) { exec(it) }
        base = allowed
        foreign = others
        startRefresherOnce()
        val exceptNode = exemptIpv6?.let { " except node ${it.hostAddress}" } ?: ""
        val allowedText = allowed.joinToString().ifEmpty { "nothing" }
        val othersText = if (others.isEmpty()) "" else ", plus other tunnels' resolvers ${others.joinToString()}"
        AppLog.i(TAG, "dns guard on: global IPv6 blocked$exceptNode, port 53 allowed only to $allowedText (+loopback)$othersText")
    }

    /**
     * Remove every AlriNor DNS-guard rule. The delete is skipped once the rules are known to be gone.
     */
    fun remove() = synchronized(lock) {
        base = null
        foreign = emptyList()
        // rulesMayExist turns false only after a successful delete, so a failed delete is retried
        // on the next call.
        if (!rulesMayExist) return@synchronized

        if (run("netsh", "advfirewall", "firewall", "delete", "rule", "name=$RULE_NAME")) {
            rulesMayExist = false
        }
    }

    /**
     * Re-read the resolvers that are *other tunnels* and, if that set moved, carve them out of
     * the block we have standing. The rule is changed only on a real difference.
     */
    private fun refresh() {
        runCatching {
            synchronized(lock) {
                // base is null after remove(), so a tick that fires after disconnect does nothing.
                val allowed = base ?: return@synchronized    // disconnected since the tick armed
                val now = foreignTunnelResolvers()
                // Compared as sets, so order and duplicates never trigger a rewrite.
                if (now.toSet() == foreign.toSet()) return@synchronized

                // remoteport=53 before "new" selects only the two port-53 rules, so the IPv6 rule
                // keeps its ranges. On failure foreign stays unchanged and the next tick retries.
                if (!run(*updateRuleCommand(blockedRemoteIps(allowed + LOOPBACK + now)).toTypedArray())) return@synchronized
                AppLog.i(
                    TAG,
                    "dns guard: other tunnels' resolvers now ${now.joinToString().ifEmpty { "none" }} " +
                        "(were ${foreign.joinToString().ifEmpty { "none" }})",
                )
                foreign = now
            }
        }.onFailure { AppLog.w(TAG, "dns guard refresh failed", it) }
    }

    /** Configured resolvers whose best route goes through a tunnel interface, as /32s. */
    private fun foreignTunnelResolvers(): List<LocalNetworkRoutes.Cidr> =
        tunnelledResolvers(configuredResolvers(), WindowsIpForward::bestInterface, WindowsIpForward.tunnelInterfaces())
            .mapNotNull { LocalNetworkRoutes.parse("$it/32") }

    /**
     * The resolvers whose best interface is one of [tunnelInterfaces], deduplicated and sorted.
     *
     * Pure and split out so it can be tested without a host, an adapter, or `netsh`.
     */
    internal fun tunnelledResolvers(
        resolvers: Collection<String>,
        bestInterface: (String) -> Int?,
        tunnelInterfaces: Set<Int>,
    ): List<String> = resolvers.distinct()
        .filter { bestInterface(it)?.let(tunnelInterfaces::contains) == true }
        .sorted()

    /** Read every interface's `NameServer` and `DhcpNameServer` from the registry; unreadable values are skipped. */
    private fun configuredResolvers(): Set<String> {
        val hklm = WinReg.HKEY_LOCAL_MACHINE
        val interfaces = Advapi32Util.registryGetKeys(hklm, INTERFACES_KEY)
        return interfaces.flatMap { iface ->
            val key = "$INTERFACES_KEY\\$iface"
            listOf("NameServer", "DhcpNameServer").flatMap { value ->
                runCatching {
                    // Absent values add nothing; a value that fails to read is skipped without
                    // failing the other interfaces.
                    if (Advapi32Util.registryValueExists(hklm, key, value))
                        parseResolverList(Advapi32Util.registryGetStringValue(hklm, key, value))
                    else emptyList()
                }.getOrDefault(emptyList())
            }
        }.toSet()
    }

    /**
     * Split a registry name-server list on commas, spaces or semicolons, keeping only IPv4 addresses.
     */
    internal fun parseResolverList(raw: String?): List<String> =
        (raw ?: "").split(',', ' ', ';')
            .map(String::trim)
            .filter { ipLong(it) != null }

    /**
     * Rewrite the running rule in place.
     */
    internal fun updateRuleCommand(remoteIps: String): List<String> =
        listOf(
            "netsh", "advfirewall", "firewall", "set", "rule",
            "name=$RULE_NAME", "remoteport=53", "new", "remoteip=$remoteIps",
        )

    /**
     * Delete any rules a previous run may have left behind.
     */
    fun sweepLeftover() {
        AppLog.i(TAG, "dns guard: sweeping leftover rules")
        // Forces the delete even if this process believes the rules are gone.
        rulesMayExist = true
        remove()
    }

    internal fun addRuleCommand(proto: String, remoteIps: String): List<String> =
        listOf(
            "netsh", "advfirewall", "firewall", "add", "rule",
            "name=$RULE_NAME", "dir=out", "action=block",
            "protocol=$proto", "remoteport=53", "remoteip=$remoteIps",
        )

    /** The global IPv6 range (`2000::/3`), with [exempt] cut out when it falls inside it. */
    internal fun globalIpv6Ranges(exempt: Inet6Address?): String {
        // Signum 1 keeps the 128-bit value positive regardless of the top bit.
        val node = exempt
            ?.let { BigInteger(1, it.address) }
            ?.takeIf { it in GLOBAL_IPV6_FIRST..GLOBAL_IPV6_LAST }
            ?: return GLOBAL_IPV6
        // Splits 2000::/3 around the node; a node at either end yields one range, and a
        // one-address side is written without a dash.
        return listOfNotNull(
            (GLOBAL_IPV6_FIRST to node - BigInteger.ONE)
                .takeIf { node > GLOBAL_IPV6_FIRST },
            (node + BigInteger.ONE to GLOBAL_IPV6_LAST)
                .takeIf { node < GLOBAL_IPV6_LAST },
        ).joinToString(",") { (from, to) ->
            if (from == to) ipv6String(from) else "${ipv6String(from)}-${ipv6String(to)}"
        }
    }

    private fun ipv6String(value: BigInteger): String {
        // toByteArray can be shorter than 16 bytes or carry an extra sign byte; the copy
        // right-aligns the low 16 bytes.
        val raw = value.toByteArray()
        val fixed = ByteArray(16)
        val used = minOf(raw.size, fixed.size)
        System.arraycopy(raw, raw.size - used, fixed, fixed.size - used, used)
        return InetAddress.getByAddress(fixed).hostAddress
    }

    internal fun ipv6RuleCommand(exempt: Inet6Address? = null): List<String> =
        listOf(
            "netsh", "advfirewall", "firewall", "add", "rule",
            "name=$RULE_NAME", "dir=out", "action=block",
            "remoteip=${globalIpv6Ranges(exempt)}",
        )

    /** The `remoteip` list for the port-53 block: every IPv4 range outside [allowed], plus all IPv6. */
    internal fun blockedRemoteIps(allowed: List<LocalNetworkRoutes.Cidr>): String =
        (complementRanges(allowed).map { (from, to) -> "${ipString(from)}-${ipString(to)}" } + ALL_IPV6)
            .joinToString(",")

    /**
     * The unsigned IPv4 ranges not covered by [allowed].
     */
    internal fun complementRanges(allowed: List<LocalNetworkRoutes.Cidr>): List<Pair<Long, Long>> {
        val covered = allowed.mapNotNull { cidr ->
            val first = ipLong(cidr.address) ?: return@mapNotNull null
            // Prefix is clamped to 0..32; /0 gives 2^32, which still fits in a Long.
            val size = 1L shl (32 - cidr.prefixLength.coerceIn(0, 32))
            val start = first and (size - 1).inv() and MAX
            start to (start + size - 1)
        }.sortedBy { it.first }

        val out = mutableListOf<Pair<Long, Long>>()
        var next = 0L
        covered.forEach { (start, end) ->
            if (start > next) out += next to start - 1
            // Only moves forward, so overlapping or nested ranges never reopen a gap already
            // covered.
            if (end + 1 > next) next = end + 1
        }
        // A /0 pushes next to MAX + 1, leaving nothing to add; an empty list yields the single
        // range 0–MAX.
        if (next <= MAX) out += next to MAX
        return out
    }

    private fun ipLong(s: String): Long? {
        val parts = s.trim().split('.')
        if (parts.size != 4) return null
        var v = 0L
        for (p in parts) {
            // Rejects non-numeric parts and values over 255; with fewer or more than four parts
            // null is returned, which also drops IPv6 and empty tokens.
            val n = p.toIntOrNull()?.takeIf { it in 0..255 } ?: return null
            v = (v shl 8) or n.toLong()
        }
        return v
    }

    private fun ipString(v: Long): String =
        "${(v ushr 24) and 0xFF}.${(v ushr 16) and 0xFF}.${(v ushr 8) and 0xFF}.${v and 0xFF}"

    private fun startRefresherOnce() {
        // Called only under lock from install(). The task is never cancelled; ticks while
        // disconnected are no-ops.
        if (refresherStarted) return
        refresherStarted = true
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "AlriNorVPN-DnsGuard-refresh").apply { isDaemon = true }
        }.scheduleWithFixedDelay({ refresh() }, REFRESH_SECONDS, REFRESH_SECONDS, TimeUnit.SECONDS)
    }

    // Replaceable in tests so no real `netsh` runs.
    internal var exec: (List<String>) -> Boolean = ::execNetsh

    private fun execNetsh(cmd: List<String>): Boolean =
        runCatching {
            val proc = ProcessBuilder(cmd).redirectErrorStream(true).start()
            // the output of a failed command is only logged, never parsed
            val out = proc.inputStream.bufferedReader(Charsets.UTF_8).readText()
            proc.waitFor()
            // Only the first six arguments are logged, leaving out the long remoteip list.
            if (proc.exitValue() != 0) AppLog.w(TAG, "cmd non-zero (${cmd.take(6).joinToString(" ")}): ${out.trim()}")
            proc.exitValue() == 0
        }.getOrElse { e -> AppLog.w(TAG, "cmd error ${cmd.take(6).joinToString(" ")}", e); false }

    private fun run(vararg cmd: String): Boolean = exec(cmd.toList())
}
