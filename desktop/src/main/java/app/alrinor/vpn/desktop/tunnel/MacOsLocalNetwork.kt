package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.tunnel.LocalNetworkLinks
import app.alrinor.vpn.tunnel.LocalNetworkRoutes

/**
 * The macOS enumeration feeding [LocalNetworkRoutes]: the IPv4 subnets on the physical interface.
 *
 * Which interface is physical is read off the routing table (`netstat -rn -f inet`, parsed by [MacRouteTable]):
 * a non-tunnel interface that holds a default route counts as physical.
 */
object MacOsLocalNetwork : LocalNetworkLinks {

    private const val TAG = "MacOsLocalNetwork"

    /**
     * Returns an empty list when no physical interface is found or it has no IPv4 subnet wider
     * than one host.
     */
    override fun links(): List<LocalNetworkRoutes.Cidr> {
        val physical = physicalDefaultInterface()
        if (physical == null) {
            AppLog.i(TAG, "no non-tunnel interface holds a default route")
            return emptyList()
        }
        return MacIfconfig.parse(capture(TAG, "/sbin/ifconfig", physical))
            .filter { it.iface == physical }
            .mapNotNull { LocalNetworkRoutes.parse("${it.address}/${it.prefixLength}") }
            .filter { it.prefixLength < 32 } // a lone host address covers no subnet a route needs to point at
            .also {
                if (it.isEmpty()) AppLog.i(TAG, "interface $physical has no IPv4 subnet")
            }
    }

    /**
     * Returns null when neither the table nor `route get default` names a non-tunnel interface.
     */
    private fun physicalDefaultInterface(): String? {
        val table = MacRouteTable.parseNetstat(capture(TAG, "/usr/sbin/netstat", "-rn", "-f", "inet"))
        // An unscoped default route is preferred over a scoped one.
        table.filter { it.prefixLength == 0 && !MacRouteTable.isTunnel(it.iface) }
            .minByOrNull { if (it.scoped) 1 else 0 }
            ?.let { return it.iface }
        // Fall back to the interface `route get default` reports, unless it is a tunnel.
        return MacRouteTable.parseRouteGetInterface(capture(TAG, "/sbin/route", "-n", "get", "default"))
            ?.takeIf { !MacRouteTable.isTunnel(it) }
    }

}
