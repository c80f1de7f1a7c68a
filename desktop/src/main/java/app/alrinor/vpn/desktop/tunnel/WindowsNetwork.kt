package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.LocalNetworkRoutes
import java.net.InetAddress

/**
 * Every call blocks until its child processes exit; only runAll runs commands concurrently.
 */
object WindowsNetwork {
    private const val TAG = "WinNetwork"

    /** Set ALRINOR_TUNNEL_APPLY_NETWORK=false to skip applying the adapter's network settings. */
    val applyNetwork: Boolean =
        System.getenv("ALRINOR_TUNNEL_APPLY_NETWORK")?.lowercase() != "false"

    /** Extra host-route test IPs, comma-separated (ALRINOR_TUNNEL_TEST_ROUTE). */
    val testRoutes: List<String> =
        System.getenv("ALRINOR_TUNNEL_TEST_ROUTE")
            ?.split(',')?.map { it.trim() }?.filter { it.isNotBlank() }
            ?: emptyList()

    /** The four /2 halves that together cover the whole IPv4 space. */
    private val FULL_TUNNEL_PREFIXES = listOf("0.0.0.0/2", "64.0.0.0/2", "128.0.0.0/2", "192.0.0.0/2")

    /** netsh wants a dotted-quad IP: resolve the node's host to one. */
    fun resolveHost(hostPort: String): String {
        // "host:443" gives "host", and "[::1]:443" gives "::1". Input without a colon is kept
        // whole.
        val host = hostPort.substringBeforeLast(':').trim('[', ']')
        // If resolution fails, the bare host is returned unchanged.
        return runCatching { InetAddress.getByName(host).hostAddress }.getOrDefault(host)
    }

    /** The adapter the [tunnelIf] name resolved to: the plain name, or a numbered
     *  `"$tunnelIf N"` variant. */
    data class Adapter(val alias: String, val ifIndex: Int)

    /**
     * Poll until an adapter named [tunnelIf] (or `"$tunnelIf N"`) appears and return
     * the chosen one. Null on timeout.
     *
     * [ignoreGuids] excludes known leftover adapters by GUID, so they are never
     * mistaken for the adapter created by this start.
     */
    fun waitForAdapter(
        tunnelIf: String,
        timeoutMs: Long = 10_000,
        ignoreGuids: Set<String> = emptySet(),
    ): Adapter? {
        // Preferred path: the native adapter enumeration, without a child process.
        // Falls back to the powershell poll below only if that enumeration is unavailable.
        val nativeFirst = awaitAdapterNatively(tunnelIf, timeoutMs, ignoreGuids)
        /**
         * A non-null result means the native enumeration worked. A native timeout is therefore
         * reported as-is, and the powershell poll never runs.
         */
        if (nativeFirst != null) return reportAdapter(tunnelIf, nativeFirst.getOrNull(), timeoutMs)

        /**
         * Whole seconds, at least 1: 10_000 ms gives 10, and 500 ms gives 1.
         */
        val timeoutSeconds = ((timeoutMs / 1000).coerceAtLeast(1)).toString()
        val ignored = ignoreGuids.mapNotNull(WindowsWintun::normalizeGuid)
        /**
         * With nothing ignored, the filter is the name match alone.
         */
        val ignoreClause = if (ignored.isEmpty()) "" else
            " -and (@(${ignored.joinToString(",") { "'$it'" }}) -notcontains \$_.InterfaceGuid)"
        val quotedIf = psQuote(tunnelIf)
        val script = "\$deadline = (Get-Date).AddSeconds($timeoutSeconds); " +
            "while ((Get-Date) -lt \$deadline) { " +
            "\$a = @(Get-NetAdapter -ErrorAction SilentlyContinue | Where-Object { " +
            "(\$_.Name -eq '$quotedIf' -or \$_.Name -like '$quotedIf *')$ignoreClause }); " +
            "if (\$a.Count -gt 0) { \$a | ForEach-Object { " +
            "Write-Output (\$_.Name + '|' + \$_.ifIndex + '|' + \$_.Status + '|' + \$_.InterfaceGuid) }; break }; " +
            "Start-Sleep -Milliseconds 200 }"
        /**
         * The script returns every match from one poll. selectAdapter applies the name preference
         * and re-checks the ignored GUIDs.
         */
        val found = selectAdapter(tunnelIf, parseAdapters(capture("powershell", "-NoProfile", "-Command", script)), ignoreGuids)
        return reportAdapter(tunnelIf, found, timeoutMs)
    }

    /** Native adapter wait: polls the native adapter enumeration every [NATIVE_POLL_MS]
     *  until a matching adapter with an IPv4 interface shows up (success(null) on
     *  timeout). Returns null when the native enumeration is unavailable, in which case
     *  [waitForAdapter] falls back to the powershell poll. */
    private const val NATIVE_POLL_MS = 100L

    private fun awaitAdapterNatively(
        tunnelIf: String,
        timeoutMs: Long,
        ignoreGuids: Set<String>,
    ): Result<Adapter?>? {
        // The deadline is checked after each attempt, so even timeoutMs = 0 polls once.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Null means the enumeration is unavailable. This can also happen on a later pass, and
            // the whole wait then falls back to powershell with a fresh full timeout.
            val infos = WindowsIpForward.adaptersByAlias { nameSuffix(tunnelIf, it) != null }
                ?: return null
            val adapter = selectAdapter(tunnelIf, infos, ignoreGuids)
            // Only an explicit false keeps polling. A null answer (interface state unknown) is
            // accepted as ready.
            if (adapter != null && WindowsIpForward.hasIpv4Interface(adapter.ifIndex) != false)
                return Result.success(adapter)
            if (System.currentTimeMillis() >= deadline) return Result.success(null)
            Thread.sleep(NATIVE_POLL_MS)
        }
    }

    /** Logs the adapter choice (or a timeout) and returns what the caller acts on. */
    private fun reportAdapter(tunnelIf: String, found: Adapter?, timeoutMs: Long): Adapter? {
        if (found == null) {
            AppLog.w(TAG, "adapter $tunnelIf did not appear within ${timeoutMs}ms")
            return null
        }
        // Case-insensitive, matching nameSuffix, so a plain name differing only in case is not
        // reported as a numbered variant.
        if (!found.alias.equals(tunnelIf, ignoreCase = true))
            AppLog.w(TAG, "adapter $tunnelIf came up as '${found.alias}' (if ${found.ifIndex}) — the plain name is " +
                "still held by a leftover the pre-start cleanup could not remove; this session configures '${found.alias}'")
        return found
    }

    /** Snapshot of every adapter the [tunnelIf] name could currently resolve to (plain
     *  name or a `"$tunnelIf N"` variant). Uses the native enumeration; the `powershell`
     *  query only runs if that is unavailable. */
    internal fun listAdapters(tunnelIf: String): List<AdapterCandidate> {
        // An empty native list is returned as is; powershell runs only when the enumeration yields
        // null.
        WindowsIpForward.adaptersByAlias { nameSuffix(tunnelIf, it) != null }?.let { return it }
        val quotedIf = psQuote(tunnelIf)
        val script = "Get-NetAdapter -ErrorAction SilentlyContinue | Where-Object { " +
            "\$_.Name -eq '$quotedIf' -or \$_.Name -like '$quotedIf *' } | ForEach-Object { " +
            "Write-Output (\$_.Name + '|' + \$_.ifIndex + '|' + \$_.Status + '|' + \$_.InterfaceGuid) }"
        return parseAdapters(capture("powershell", "-NoProfile", "-Command", script))
    }

    /** Parses `Name|ifIndex|Status|InterfaceGuid` lines into [AdapterCandidate]s.
     *  Missing status/GUID fields become empty strings. */
    internal fun parseAdapters(output: String): List<AdapterCandidate> = output
        .lineSequence()
        .mapNotNull { line ->
            val parts = line.trim().split('|')
            // Lines without a numeric ifIndex, such as blank lines or error text in the captured
            // output, are skipped.
            if (parts.size < 2) return@mapNotNull null
            val alias = parts[0].trim()
            val idx = parts[1].trim().toIntOrNull() ?: return@mapNotNull null
            if (alias.isEmpty()) null else AdapterCandidate(
                alias, idx, parts.getOrNull(2)?.trim().orEmpty(), parts.getOrNull(3)?.trim().orEmpty(),
            )
        }
        .toList()

    /**
     * Pick the adapter among [candidates]: the plain [tunnelIf] name wins outright;
     * failing that, the `"$tunnelIf N"` variant with the lowest N.
     *
     * Candidates whose GUID is in [ignoreGuids] are excluded first. Returns null when
     * nothing qualifies.
     */
    internal fun selectAdapter(
        tunnelIf: String,
        candidates: List<AdapterCandidate>,
        ignoreGuids: Set<String> = emptySet(),
    ): Adapter? {
        // Both sides go through normalizeGuid so they compare in one form. A candidate whose GUID
        // does not normalize, such as an empty one, is never excluded.
        val ignored = ignoreGuids.mapNotNull(WindowsWintun::normalizeGuid).toSet()
        return candidates
            .filterNot { WindowsWintun.normalizeGuid(it.guid)?.takeIf { g -> g in ignored } != null }
            .mapNotNull { c -> nameSuffix(tunnelIf, c.alias)?.let { c to it } }
            .minByOrNull { (_, n) -> n }
            ?.let { (c, _) -> Adapter(c.alias, c.ifIndex) }
    }

    data class AdapterCandidate(val alias: String, val ifIndex: Int, val status: String, val guid: String = "")

    /** A candidate alias's display suffix: 0 for the plain [tunnelIf] name, N for a
     *  numbered `"$tunnelIf N"` variant, or null if it isn't our candidate. */
    internal fun nameSuffix(tunnelIf: String, alias: String): Int? = when {
        alias.equals(tunnelIf, ignoreCase = true) -> 0
        /**
         * "tun 2" gives 2. A non-numeric tail such as "tun 2a" gives null and is not a candidate.
         */
        alias.startsWith(tunnelIf + " ", ignoreCase = true) ->
            alias.substring(tunnelIf.length + 1).trim().toIntOrNull()
        else -> null
    }

    /** Diagnostic: logs the tunnel adapter's IP, the route a public IP (1.1.1.1) and the
     *  [node] resolve to, and every 0.0.0.0/2 route with its route + interface metric. */
    fun logEffectiveRoute(node: String, tunnelIf: String) {
        val script = "\$tip = (Get-NetIPAddress -InterfaceAlias '${psQuote(tunnelIf)}' -AddressFamily IPv4 " +
            "-ErrorAction SilentlyContinue | Select-Object -First 1).IPAddress; " +
            "\$r1 = Find-NetRoute -RemoteIPAddress '1.1.1.1' -ErrorAction SilentlyContinue | " +
            "Where-Object { \$_.DestinationPrefix -like '*/*' } | Sort-Object { [int]((\$_.DestinationPrefix -split '/')[1]) } -Descending | Select-Object -First 1; " +
            "\$rn = Find-NetRoute -RemoteIPAddress '${psQuote(node)}' -ErrorAction SilentlyContinue | " +
            "Where-Object { \$_.DestinationPrefix -like '*/*' } | Select-Object -First 1; " +
            // Each 0.0.0.0/2 route with its route metric, interface metric and their sum.
            "\$our = (Get-NetRoute -DestinationPrefix '0.0.0.0/2' -ErrorAction SilentlyContinue | " +
            "ForEach-Object { \$im = (Get-NetIPInterface -InterfaceIndex \$_.ifIndex -AddressFamily IPv4 -ErrorAction SilentlyContinue).InterfaceMetric; " +
            "\$_.InterfaceAlias + '(rm=' + \$_.RouteMetric + '+im=' + \$im + '=' + ([int]\$_.RouteMetric + [int]\$im) + ')' }) -join ','; " +
            "Write-Output ('tunIP=' + \$tip + ' 1.1.1.1_via=' + \$r1.DestinationPrefix + '@' + \$r1.InterfaceAlias + ' node_via=' + \$rn.InterfaceAlias + ' our0/2=[' + \$our + ']')"
        val out = capture("powershell", "-NoProfile", "-Command", script).trim()
        AppLog.i(TAG, "tunnelDiag: $out")
    }

    /** Full-tunnel routing as four /2 routes on [tunnelIf] at metric 0, added in parallel. */
    fun addFullTunnelRoutes(tunnelIf: String) {
        runAll(FULL_TUNNEL_PREFIXES.map { prefix ->
            listOf("netsh", "interface", "ipv4", "add", "route", prefix, tunnelIf,
                "metric=0", "store=active")
        })
    }

    /**
     * Local network access off: route exactly the given LAN [prefixes] into [tunnelIf]
     * (`netsh ... add route <cidr> <iface> metric=0 store=active`). No-op for an empty list.
     */
    fun addLocalNetworkCapture(tunnelIf: String, prefixes: List<String>) {
        if (prefixes.isEmpty()) return
        AppLog.i(TAG, "local network access off: capturing ${prefixes.joinToString()} into $tunnelIf")
        prefixes.forEach {
            run("netsh", "interface", "ipv4", "add", "route", it, tunnelIf, "metric=0", "store=active")
        }
    }

    /** Local network access on: drop the routes [addLocalNetworkCapture] added, by
     *  destination + mask. Best-effort. */
    fun removeLocalNetworkCapture(prefixes: List<String>) {
        prefixes.forEach { cidr ->
            val dest = cidr.substringBefore('/')
            val prefix = cidr.substringAfter('/', "32").toIntOrNull() ?: 32
            // Deletes by destination and mask only, not by interface. Failures are logged by run
            // and otherwise ignored.
            run("route", "delete", dest, "mask", prefixToMask(prefix))
        }
    }

    /** Host-route each of [ips] (/32) into [tunnelIf]. */
    fun addTestRoutes(tunnelIf: String, ips: List<String>) {
        ips.forEach {
            run("netsh", "interface", "ipv4", "add", "route", "$it/32", tunnelIf, "metric=0", "store=active")
        }
    }

    /** Remove the /32 host routes [addTestRoutes] added. */
    fun removeTestRoutes(ips: List<String>) {
        ips.forEach {
            run("route", "delete", it, "mask", "255.255.255.255")
        }
    }

    /** The physical default route: next hop, interface, its metric and the subnets on it. */
    data class PhysicalLink(
        val nextHop: String,
        val ifIndex: Int,
        val interfaceMetric: Int?,
        val addresses: List<LocalNetworkRoutes.Cidr>,
    ) {
        /**
         * Keeps only next hop and interface; metric and subnets are dropped.
         */
        val hostRoute: HostRoute get() = HostRoute(nextHop, ifIndex)
    }

    /** The lowest-metric default route on a non-VPN adapter, or null when there is none. */
    fun physicalLink(): PhysicalLink? {
        val out = capture(
            "powershell", "-NoProfile", "-Command",
            "\$r = Get-NetRoute -DestinationPrefix '0.0.0.0/0' -ErrorAction SilentlyContinue | " +
                "Where-Object { \$_.NextHop -ne '0.0.0.0' -and \$_.NextHop -ne '::' } | " +
                "ForEach-Object { \$a = Get-NetAdapter -ifIndex \$_.ifIndex -ErrorAction SilentlyContinue; " +
                "if (\$a -and \$a.InterfaceDescription -notmatch 'WireGuard|Wintun|sing-tun|TAP|OpenVPN|WARP|Tailscale|VPN') { \$_ } } | " +
                "Sort-Object RouteMetric | Select-Object -First 1; " +
                "if (\$r) { \$m = (Get-NetIPInterface -InterfaceIndex \$r.ifIndex -AddressFamily IPv4 -ErrorAction SilentlyContinue | Select-Object -First 1).InterfaceMetric; " +
                "\$ips = (Get-NetIPAddress -InterfaceIndex \$r.ifIndex -AddressFamily IPv4 -ErrorAction SilentlyContinue | ForEach-Object { \$_.IPAddress + '/' + \$_.PrefixLength }) -join ','; " +
                "Write-Output (\$r.NextHop + '|' + \$r.ifIndex + '|' + \$m + '|' + \$ips) }"
        ).trim()
        val parts = out.split('|')
        val nextHop = parts.getOrNull(0)?.trim() ?: ""
        val ifIndex = parts.getOrNull(1)?.trim()?.toIntOrNull()
        // Empty or malformed output, such as no qualifying route or error text, lacks a numeric
        // ifIndex and yields null.
        if (nextHop.isNotEmpty() && ifIndex != null) {
            val link = PhysicalLink(
                nextHop,
                ifIndex,
                parts.getOrNull(2)?.trim()?.toIntOrNull(),
                // Only real subnets: /32 host addresses are dropped.
                (parts.getOrNull(3) ?: "").split(',')
                    .mapNotNull { LocalNetworkRoutes.parse(it) }
                    .filter { it.prefixLength < 32 },
            )
            AppLog.i(TAG, "physicalLink nextHop=${link.nextHop} if=${link.ifIndex} " +
                "metric=${link.interfaceMetric ?: "unknown"} subnets=${link.addresses.joinToString()}")
            return link
        }
        AppLog.w(TAG, "no physical default route (raw='$out')")
        return null
    }

    data class HostRoute(val nextHop: String, val ifIndex: Int)

    data class UnderlayNic(val ip: String, val alias: String)

    /** IPv4 address and alias of the adapter carrying the physical default route. */
    fun underlayNic(): UnderlayNic? {
        val out = capture(
            "powershell", "-NoProfile", "-Command",
            "\$r = Get-NetRoute -DestinationPrefix '0.0.0.0/0' -ErrorAction SilentlyContinue | " +
                "Where-Object { \$_.NextHop -ne '0.0.0.0' -and \$_.NextHop -ne '::' } | " +
                "ForEach-Object { \$a = Get-NetAdapter -ifIndex \$_.ifIndex -ErrorAction SilentlyContinue; " +
                "if (\$a -and \$a.InterfaceDescription -notmatch 'WireGuard|Wintun|TAP|OpenVPN|WARP|Tailscale|VPN') { \$_ } } | " +
                "Sort-Object RouteMetric | Select-Object -First 1; " +
                "if (\$r) { \$ip = (Get-NetIPAddress -InterfaceIndex \$r.ifIndex -AddressFamily IPv4 -ErrorAction SilentlyContinue | Select-Object -First 1).IPAddress; " +
                "\$al = (Get-NetAdapter -ifIndex \$r.ifIndex).Name; Write-Output (\$ip + '|' + \$al) }"
        ).trim()
        val parts = out.split("|")
        /**
         * Both the IP and the alias must be present; empty output gives null.
         */
        if (parts.size >= 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
            val nic = UnderlayNic(parts[0].trim(), parts[1].trim())
            AppLog.i(TAG, "underlayNic = ip=${nic.ip} alias='${nic.alias}'")
            return nic
        }
        return null
    }

    /** Next hop and interface of the physical default route, used to pin [ip] outside the tunnel. */
    fun hostRoute(ip: String): HostRoute? {
        val out = capture(
            "powershell", "-NoProfile", "-Command",
            "\$r = Get-NetRoute -DestinationPrefix '0.0.0.0/0' -ErrorAction SilentlyContinue | " +
                "Where-Object { \$_.NextHop -ne '0.0.0.0' -and \$_.NextHop -ne '::' } | " +
                "ForEach-Object { \$a = Get-NetAdapter -ifIndex \$_.ifIndex -ErrorAction SilentlyContinue; " +
                "if (\$a -and \$a.InterfaceDescription -notmatch 'WireGuard|Wintun|TAP|OpenVPN|WARP|Tailscale|VPN') { \$_ } } | " +
                "Sort-Object RouteMetric | Select-Object -First 1; " +
                "if (\$r) { Write-Output (\$r.NextHop + ' ' + \$r.ifIndex) }"
        ).trim()
        AppLog.i(TAG, "hostRoute($ip) raw='$out'")
        // The output is "<nextHop> <ifIndex>". Without a numeric second token the result is null.
        val parts = out.split(Regex("\\s+")).filter { it.isNotBlank() }
        val idx = parts.getOrNull(1)?.toIntOrNull() ?: return null
        return HostRoute(parts[0], idx)
    }

    /** Pin [endpointIp] (/32) to [route] so the tunnel's own traffic bypasses the tunnel.
     *  A blank next hop becomes 0.0.0.0. */
    fun addEndpointBypass(endpointIp: String, route: HostRoute) {
        // A blank next hop means on-link, given as 0.0.0.0. The /32 is more specific than the /2
        // tunnel routes, so it wins regardless of their metric.
        val nextHop = route.nextHop.ifBlank { "0.0.0.0" }
        AppLog.i(TAG, "endpoint bypass: route add $endpointIp/32 -> $nextHop if ${route.ifIndex}")
        run("route", "add", endpointIp, "mask", "255.255.255.255", nextHop, "if", route.ifIndex.toString(), "metric", "1")
    }

    /** Mark the tunnel address from [cidr] on [tunnelIf] as SkipAsSource. Best-effort. */
    fun setSkipAsSource(tunnelIf: String, cidr: String) {
        // The prefix length is dropped; the address alone identifies the entry. Errors are
        // silenced.
        val ip = cidr.substringBefore('/')
        run("powershell", "-NoProfile", "-Command",
            "Set-NetIPAddress -InterfaceAlias '${psQuote(tunnelIf)}' -IPAddress '${psQuote(ip)}' -SkipAsSource \$true -ErrorAction SilentlyContinue")
    }

    /** Remove the four /2 routes [addFullTunnelRoutes] added, in parallel. */
    fun removeFullTunnelRoutes(tunnelIf: String) {
        runAll(listOf("0.0.0.0", "64.0.0.0", "128.0.0.0", "192.0.0.0").map {
            listOf("route", "delete", it, "mask", "192.0.0.0")
        })
    }

    /** Set [dns] as the adapter's static DNS servers: the first as primary, the rest appended in order. */
    fun setAdapterDns(tunnelIf: String, dns: List<String>) {
        // An empty list leaves the adapter's DNS settings untouched.
        if (dns.isEmpty()) return
        run("netsh", "interface", "ipv4", "set", "dnsservers", "name=$tunnelIf", "static", dns.first(), "primary", "validate=no")
        // i counts from 0 over the remaining servers, so the second server goes to index=2 and the
        // third to index=3.
        dns.drop(1).forEachIndexed { i, server ->
            run("netsh", "interface", "ipv4", "add", "dnsservers", "name=$tunnelIf", server, "index=${i + 2}", "validate=no")
        }
    }

    fun setInterfaceMetric(tunnelIf: String, metric: Int) {
        run("netsh", "interface", "ipv4", "set", "interface", "interface=$tunnelIf", "metric=$metric")
    }

    fun setAdapterMtu(tunnelIf: String, mtu: Int) {
        run("netsh", "interface", "ipv4", "set", "subinterface", tunnelIf, "mtu=$mtu", "store=active")
    }

    /** Disable duplicate address detection on [tunnelIf], then assign the static address
     *  from [cidr]. [exec] runs one command (default: run the process). */
    internal fun setAdapterAddress(
        tunnelIf: String,
        cidr: String,
        exec: (List<String>) -> Boolean = { run(*it.toTypedArray()) },
    ) {
        val ip = cidr.substringBefore('/')
        val prefix = cidr.substringAfter('/', "32").toIntOrNull() ?: 32
        // Duplicate detection is turned off before the address is set, so the address is added
        // with detection already off. The results of both commands are ignored.
        exec(listOf("netsh", "interface", "ipv4", "set", "interface", "interface=$tunnelIf", "dadtransmits=0", "store=active"))
        exec(listOf("netsh", "interface", "ipv4", "set", "address", "name=$tunnelIf", "static", ip, prefixToMask(prefix)))
    }

    /**
     * The device's real default-route next hop. Routes on VPN/overlay adapters
     * (WireGuard, Wintun, TAP, …) are ignored. Null when there is none.
     */
    fun defaultGateway(): String? = capture(
        "powershell", "-NoProfile", "-Command",
        "Get-NetRoute -DestinationPrefix '0.0.0.0/0' -ErrorAction SilentlyContinue | " +
            "Where-Object { \$_.NextHop -ne '0.0.0.0' -and \$_.NextHop -ne '::' } | " +
            "ForEach-Object { \$a = Get-NetAdapter -ifIndex \$_.ifIndex -ErrorAction SilentlyContinue; " +
            "if (\$a -and \$a.InterfaceDescription -notmatch 'WireGuard|Wintun|TAP|OpenVPN|WARP|TunnelBear|Tailscale|VPN') { \$_ } } | " +
            "Sort-Object RouteMetric | Select-Object -First 1 -ExpandProperty NextHop"
    ).trim().ifBlank { null }

    /** CIDR bits -> dotted-quad netmask, e.g. 24 -> 255.255.255.0. */
    private fun prefixToMask(p: Int): String {
        val m = if (p <= 0) 0 else (-1 shl (32 - p))
        return "${m ushr 24 and 0xff}.${(m ushr 16) and 0xff}.${(m ushr 8) and 0xff}.${m and 0xff}"
    }

    /** Escapes a value for use inside a single-quoted PowerShell string. */
    private fun psQuote(value: String): String = value.replace("'", "''")

    /** Run one command invisibly; true if it exited 0. */
    private fun run(vararg cmd: String): Boolean = runCatching {
        // Stderr is merged into stdout and read to the end before waitFor, so the child cannot
        // block on a full pipe while this thread waits.
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().use { it.readText() }; p.waitFor(); p.outputStream.close()
        if (p.exitValue() != 0) AppLog.w(TAG, "cmd non-zero (${cmd.joinToString(" ")}): ${out.trim()}")
        // A start or read failure, such as a missing executable, is logged and counts as false.
        p.exitValue() == 0
    }.onFailure { AppLog.w(TAG, "cmd error ${cmd.joinToString(" ")}", it) }.getOrDefault(false)

    /**
     * Run independent commands in parallel and return how many failed.
     *
     * Each command runs on its own daemon thread; all are joined, then every command
     * that failed is retried once sequentially. Only for order-independent, idempotent
     * commands. [exec] is the per-command executor (default: run the process).
     */
    internal fun runAll(
        cmds: List<List<String>>,
        exec: (List<String>) -> Boolean = { run(*it.toTypedArray()) },
    ): Int {
        // Each thread writes only its own slot, and join() makes those writes visible here. A
        // command whose exec throws leaves its slot false and is retried.
        val ok = BooleanArray(cmds.size)
        val threads = cmds.mapIndexed { i, cmd ->
            Thread({ ok[i] = exec(cmd) }, "netsh-$i").apply { isDaemon = true; start() }
        }
        threads.forEach { it.join() }
        // Only commands that failed in the parallel pass are retried, and only those failing twice
        // are counted. Four commands with one failing once and then succeeding return 0.
        return cmds.indices.filterNot { ok[it] }.count { !exec(cmds[it]) }
    }

    /** Run one command and capture its combined stdout+stderr. */
    private fun capture(vararg cmd: String): String = runCatching {
        // The exit code is not checked. Any exception yields "" without logging, which callers
        // treat as no result.
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().use { it.readText() }; p.waitFor(); p.outputStream.close()
        out
    }.getOrDefault("")
}
