package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.tunnel.TunAddress

/**
 * Default routes, one `prefix|metric|alias|description|addresses` line each,
 * and the decision of which VPN owns egress.
 *
 * Pure functions, no I/O.
 */
internal object DefaultRouteTable {

    /**
     * Longest prefix first, then lowest effective metric.
     */
    private val ROUTE_RANK = compareBy<DefaultRouteOwner>(
        { -it.prefixLength },
        { it.effectiveMetric },
    )

    /** Description substrings that identify a tunnel or VPN adapter. */
    private val TUNNEL_DRIVERS: List<String> = listOf(
        "wireguard",
        "wintun",
        "tap-windows",
        "tap-win32",
        "openvpn",
        "warp",
        "tailscale",
        "zerotier",
        "nordlynx",
        "mullvad",
        "proton",
        "hamachi",
        "softether",
        "anyconnect",
        "globalprotect",
        "pangp",
        "forticlient",
        "pulse secure",
        "juniper",
        "sangfor",
        "check point",
        "astrill",
        "windscribe",
        "vpn",
    )

    /** Our own fixed TUN pool — a route pointing here is ours, whatever its alias says. */
    private val OUR_TUN_NETWORKS: List<Ipv4Network> =
        TunAddress.CANDIDATES.mapNotNull { Ipv4Network.parse(it) }

    /** Parses `prefix|metric|alias|description|addresses` lines. Malformed lines are skipped. */
    fun parse(raw: String): List<DefaultRouteOwner> =
        raw.lineSequence().mapNotNull { line ->
            val parts = line.trim().split('|')
            // A line needs at least prefix, metric, alias and description; the address list is an
            // optional fifth field.
            if (parts.size < 4) return@mapNotNull null
            DefaultRouteOwner(
                prefixLength = parts[0].substringAfter('/', "").toIntOrNull() ?: return@mapNotNull null,
                effectiveMetric = parts[1].trim().toIntOrNull() ?: return@mapNotNull null,
                alias = parts[2].trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null,
                description = parts[3].trim(),
                addresses = parts.getOrNull(4).orEmpty()
                    .split(',')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() },
            )
        }.toList()

    /**
     * The foreign VPN that currently owns the default route, or null when one of
     * ours shares the best rank, no tunnel driver shares it, or a physical route
     * ranks at least as well as the tunnel.
     */
    fun foreignVpn(routes: List<DefaultRouteOwner>): DefaultRouteOwner? {
        val best = routes.minWithOrNull(ROUTE_RANK) ?: return null
        // Every route tied with the best is kept, so a tie between ours and a foreign route counts
        // as ours.
        val winners = routes.filter { ROUTE_RANK.compare(it, best) == 0 }
        if (winners.any(::isOurs)) return null

        val challenger = winners.firstOrNull { isTunnelDriver(it.description) } ?: return null
        // A physical route ranking at least as well keeps egress off the tunnel.
        val realBest = routes.filter { !isTunnelDriver(it.description) && !isOurs(it) }
            .minWithOrNull(ROUTE_RANK)
        // A non-negative compare means the tunnel ranks no better than the physical route, so a
        // tie leaves egress physical.
        if (realBest != null && ROUTE_RANK.compare(challenger, realBest) >= 0) return null

        return challenger
    }

    /**
     * A route is ours if it is flagged so, if its alias or description names us,
     * or if one of its addresses lies in our TUN pool.
     */
    fun isOurs(route: DefaultRouteOwner): Boolean = route.ours ||
        route.alias.equals("AlriNorAwg", ignoreCase = true) ||
        route.alias.contains("alrinor", ignoreCase = true) ||
        route.description.contains("alrinor", ignoreCase = true) ||
        route.addresses.any { address -> OUR_TUN_NETWORKS.any { it.contains(address) } }

    fun isTunnelDriver(description: String): Boolean {
        // Matching is case-insensitive on substrings, so any description containing "vpn" counts
        // as a tunnel.
        val lower = description.lowercase()
        return TUNNEL_DRIVERS.any { lower.contains(it) }
    }

    /** An IPv4 CIDR network. */
    data class Ipv4Network(val network: Long, val prefixLength: Int) {

        fun contains(address: String): Boolean {
            val ip = toIpv4(address) ?: return false
            // Prefix 0 matches every address that parses as IPv4.
            if (prefixLength == 0) return true
            // For /24 this gives 0xFFFFFF00; the 32-bit mask drops the sign bits of the shifted
            // Long.
            val mask = (-1L shl (32 - prefixLength)) and 0xFFFFFFFFL
            return (ip and mask) == (network and mask)
        }

        companion object {
            fun parse(cidr: String): Ipv4Network? {
                val slash = cidr.indexOf('/')
                // Rejects both a missing slash and an empty address before it.
                if (slash <= 0) return null
                val ip = toIpv4(cidr.substring(0, slash)) ?: return null
                val prefix = cidr.substring(slash + 1).toIntOrNull() ?: return null
                if (prefix !in 0..32) return null
                return Ipv4Network(ip, prefix)
            }

            private fun toIpv4(value: String): Long? {
                val octets = value.trim().split('.')
                if (octets.size != 4) return null
                var acc = 0L
                for (octet in octets) {
                    val part = octet.toIntOrNull()?.takeIf { it in 0..255 } ?: return null
                    acc = (acc shl 8) or part.toLong()
                }
                return acc
            }
        }
    }
}
