package app.alrinor.vpn.tunnel

import app.alrinor.vpn.api.dto.AwgTransport

/**
 * AWG entry endpoints of a node: the primary `endpoint` plus its
 * `alternative_endpoints`, validated and put in the order a session
 * should try them.
 */
object AwgEndpoints {

    /** AWG endpoints kept per node, `endpoint` included. */
    const val MAX_PER_NODE = 4

    /** `host:port` or `[bracketed-ipv6]:port`. */
    private val HOST_PORT = Regex("""^(?:[A-Za-z0-9.\-]+|\[[0-9A-Fa-f:.]+]):([0-9]{1,5})$""")

    /** A well-formed `host:port` with a port in 1..65535. */
    fun isValid(endpoint: String): Boolean {
        val m = HOST_PORT.matchEntire(endpoint) ?: return false
        // The pattern allows at most five digits, so this parses; the range check still rejects 0
        // and ports above 65535.
        val port = m.groupValues[1].toIntOrNull() ?: return false
        return port in 1..65535
    }

    /** The UDP port of a well-formed `host:port` entry, else null. */
    fun portOf(endpoint: String): Int? {
        val colon = endpoint.lastIndexOf(':')
        if (colon <= 0) return null
        // An unbracketed host with several colons, such as a bare IPv6 address, has no single port
        // separator and is rejected.
        if (!endpoint.startsWith('[') && endpoint.indexOf(':') != colon) return null
        // For a bracketed host the port colon must follow `]`; in `[::1]` alone the last colon
        // sits inside the brackets.
        if (endpoint.startsWith('[') && endpoint.getOrNull(colon - 1) != ']') return null
        return endpoint.substring(colon + 1).toIntOrNull()?.takeIf { it in 1..65535 }
    }

    /** The host part of a well-formed `host:port` entry, else null. */
    fun hostOf(endpoint: String): String? =
        portOf(endpoint)?.let { endpoint.substring(0, endpoint.lastIndexOf(':')) }

    /** `udp`/`udp6`, followed by `:port` when the port can be parsed. */
    fun transportLabel(endpoint: String): String {
        val network = if (isIpv6(endpoint)) "udp6" else "udp"
        return portOf(endpoint)?.let { "$network:$it" } ?: network
    }

    /** `endpoint` is an IPv6 literal (`[...]:port`). */
    fun isIpv6(endpoint: String): Boolean = endpoint.startsWith('[')

    /**
     * The deck in the order a fresh session should try it.
     *
     * The entry matching `rememberedV6Port` (an IPv6 one) and then the entry
     * matching `rememberedPort` (a non-IPv6 one) lead the list. With
     * `ipv6First` the remaining IPv6 entries follow them ahead of the IPv4
     * ones. Otherwise, on a device known to have IPv6, the head entry stays
     * first and IPv6 entries are moved ahead of IPv4 ones behind it; on any
     * other device the offered order is kept. The result holds at most
     * [MAX_PER_NODE] entries.
     */
    fun ordered(
        awg: AwgTransport,
        rememberedPort: Int?,
        rememberedV6Port: Int? = null,
        deviceIpv6: Boolean? = null,
        ipv6First: Boolean = false,
    ): List<String> {
        // distinct keeps first occurrences, so `endpoint` stays at the head.
        val offered = buildList {
            // The node-built endpoint is taken as given; only the
            // alternatives are trimmed and filtered. IPv6 alternatives are
            // dropped when the device is known to lack IPv6.
            add(awg.endpoint)
            awg.alternativeEndpoints.orEmpty()
                .map { it.trim() }
                .filter { isValid(it) && (deviceIpv6 != false || !isIpv6(it)) }
                .forEach { add(it) }
        }.distinct()
        // The IPv6 match precedes the IPv4 one; a port matching no entry adds nothing.
        val remembered = listOfNotNull(
            rememberedV6Port?.let { port ->
                offered.firstOrNull { isIpv6(it) && portOf(it) == port }
            },
            rememberedPort?.let { port ->
                offered.firstOrNull { !isIpv6(it) && portOf(it) == port }
            },
        )
        // `offered` has no duplicates, so subtracting the set removes only the remembered entries.
        val all = remembered + (offered - remembered.toSet())
        // `remembered` always leads `all`, so drop it by count.
        val rest = all.drop(remembered.size)
        // Offered `a:443`, `[b]:51820`, `c:51820` with rememberedPort 51820 gives `c`, `a`, `[b]`;
        // with deviceIpv6 true it becomes `c`, `[b]`, `a`.
        return when {
            ipv6First -> remembered +
                rest.filter { isIpv6(it) } + rest.filterNot { isIpv6(it) }
            deviceIpv6 != true -> all.take(MAX_PER_NODE)
            // The head stays first; IPv6 entries lead the rest.
            else -> all.take(1) +
                all.drop(1).filter { isIpv6(it) } + all.drop(1).filterNot { isIpv6(it) }
        }.take(MAX_PER_NODE)
    }
}
