package app.alrinor.vpn.desktop.tunnel

/**
 * Pure parsers for the `ip` command's whitespace-separated text output. No I/O.
 */
internal object IpOutput {
    data class DefaultRoute(val gateway: String?, val iface: String, val metric: Int)
    data class Address(val iface: String, val address: String, val prefixLength: Int)

    /** Default routes from `ip route` output, in the order `ip` lists them. */
    fun defaultRoutes(raw: String): List<DefaultRoute> = raw.lineSequence().mapNotNull { line ->
        val t = line.trim().split(WS)
        if (t.firstOrNull() != "default") return@mapNotNull null
        DefaultRoute(
            gateway = t.valueAfter("via"),
            iface = t.valueAfter("dev") ?: return@mapNotNull null,
            metric = t.valueAfter("metric")?.toIntOrNull() ?: 0,
        )
    }.toList()

    /** IPv4 addresses from one-line `ip addr` output. */
    fun addresses(raw: String): List<Address> = raw.lineSequence().mapNotNull { line ->
        val t = line.trim().split(WS)
        // Tokens are expected as index, interface, "inet", CIDR; shorter or non-IPv4 lines are
        // skipped.
        if (t.size < 4 || t[2] != "inet") return@mapNotNull null
        val cidr = t[3]
        Address(
            iface = t[1].substringBefore('@'),
            address = cidr.substringBefore('/'),
            prefixLength = cidr.substringAfter('/', "32").toIntOrNull() ?: return@mapNotNull null,
        )
    }.toList()

    /**
     * The route in the first line `ip -6 route get` prints, or null if that line isn't an IPv6
     * route, has no device, or goes through loopback.
     */
    fun routeGet6(address: String, raw: String): Ipv6HostRoute? {
        val line = raw.lineSequence().firstOrNull()?.trim() ?: return null
        val t = line.split(WS)
        if (t.firstOrNull()?.contains(':') != true) return null // must start with the v6 addr
        val iface = t.valueAfter("dev") ?: return null
        if (iface == "lo") return null // local-only destination
        return Ipv6HostRoute(address, t.valueAfter("via"), iface)
    }

    /** Counts the output lines that report a failed command. */
    fun failedCount(output: String): Int = output.lineSequence().count { it.startsWith("Command failed") }

    private fun List<String>.valueAfter(key: String): String? {
        val i = indexOf(key)
        // A key that is the last token has no value, so it yields null; only its first occurrence
        // counts. For example, "default dev" gives no device.
        return if (i in 0 until size - 1) this[i + 1] else null
    }

    private val WS = Regex("\\s+")
}
