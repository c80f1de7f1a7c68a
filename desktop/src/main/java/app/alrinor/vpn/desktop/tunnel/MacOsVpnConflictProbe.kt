package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.net.ForeignVpn
import app.alrinor.vpn.net.VpnConflictProbe
import java.io.File

/**
 * Reports a full-tunnel VPN holding the default route, read from the BSD routing table.
 */
class MacOsVpnConflictProbe : VpnConflictProbe {

    override suspend fun foreignVpnHoldingDefaultRoute(): ForeignVpn? {
        val owners = defaultRouteOwners()
        // No IPv4 default route was read, so there is nothing to conflict with.
        if (owners.isEmpty()) return null
        val front = DefaultRouteTable.foreignVpn(owners) ?: return null
        AppLog.w(
            TAG,
            "default route is held by '${front.alias}' (${front.description}), " +
                "prefix /${front.prefixLength} metric ${front.effectiveMetric}"
        )
        return ForeignVpn(adapterName = front.alias)
    }

    /**
     * The IPv4 default routes, each turned into the [DefaultRouteOwner] the ranking works on.
     * One pull per tool, grouped by interface.
     */
    private fun defaultRouteOwners(): List<DefaultRouteOwner> {
        // -f inet limits the table to IPv4, so IPv6 default routes are never ranked.
        val routes = MacRouteTable.parseNetstat(
            capture(TAG, "/usr/sbin/netstat", "-rn", "-f", "inet")
        )
        // The other two tools are only run when a default route exists.
        if (routes.isEmpty()) return emptyList()

        val addressesByIface = MacIfconfig.parse(capture(TAG, "/sbin/ifconfig", "-a"))
            .groupBy { it.iface }
        val services = MacNetworkServices.parse(
            capture(TAG, "/usr/sbin/networksetup", "-listnetworkserviceorder")
        )

        return routes.map { route ->
            val service = services[route.iface]
            DefaultRouteOwner(
                prefixLength = route.prefixLength,
                effectiveMetric = rank(route, service),
                alias = service?.name?.takeIf { it.isNotEmpty() } ?: route.iface,
                description = describe(route.iface, service),
                addressesByIface[route.iface]?.map { it.address }.orEmpty(),
                isOurs(route.iface)
            )
        }
    }

    /** Scoped routes rank behind unscoped ones; the service order breaks the rest. */
    private fun rank(route: MacRouteTable.DefaultRoute, service: MacNetworkServices.Service?): Int =
        (if (route.scoped) SCOPE_PENALTY else 0) + (service?.order ?: 0)

    /** `en0, Wi-Fi` beats a bare BSD name: the readable port or service name is what the user recognises. */
    private fun describe(iface: String, service: MacNetworkServices.Service?): String {
        val port = service?.hardwarePort?.takeIf { it.isNotEmpty() }
            ?: service?.name
            ?: ""
        val identity = if (port.isEmpty()) iface else "$iface, $port"
        return if (MacRouteTable.isTunnel(iface)) "VPN tunnel interface ($identity)" else identity
    }

    /** A tunnel is ours when the AmneziaWG control socket for its interface exists. */
    private fun isOurs(iface: String): Boolean = runCatching {
        // Any error while checking the socket counts as not ours.
        File(AWG_SOCKET_DIR, "$iface.sock").exists()
    }.getOrDefault(false)

    private companion object {
        const val TAG = "MacOsVpnConflict"
        const val SCOPE_PENALTY = 1000
        const val AWG_SOCKET_DIR = "/var/run/amneziawg"
    }
}
